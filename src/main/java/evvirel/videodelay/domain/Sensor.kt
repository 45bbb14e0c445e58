/*
 * Defines what the sensor link exposes to the app: the events it raises, the session a welcome
 * creates, a health snapshot, and the port the app drives it through. LinkStatsWindow keeps bytes
 * per second and reports the uplink rate from the last whole seconds.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/** What the sensor's link reports to the app. */
sealed interface SensorEvent {
    data object linkDropped : SensorEvent
    data object consoleEnded : SensorEvent
    data class consolesChanged(val consoles: List<DiscoveredConsole>) : SensorEvent
    data class welcomed(val attachment: SensorAttachment) : SensorEvent
    data class refused(val reason: String) : SensorEvent
    data class reconfigured(val spec: StartSpec) : SensorEvent
}

/** The capture session a console welcomed the sensor into. */
data class SensorAttachment(
    val consoleID: Uuid,
    val consoleName: String,
    val emplacement: EmplacementID,
    val emplacementName: String,
    val config: StartSpec,
)

enum class LinkTransport { localNetwork }

/** [measuredUplink] in bits per second. */
data class LinkHealth(
    val transport: LinkTransport?,
    val measuredUplink: Long,
    val thermal: ThermalLevel,
    val batteryPermille: Long,
)

/** The sensor's side of the link, as the app drives it. */
interface SensorLinkPort {
    fun onEvent(handler: (SensorEvent) -> Unit)
    fun browse(on: Boolean)
    fun connect(consoleID: Uuid, code: PairingCode)
    fun disconnect(goodbye: LinkMessage?)
    fun send(message: LinkMessage)
    fun arm(attachment: SensorAttachment)
    fun disarm()
    fun consoleID(service: String): Uuid?
    fun health(): LinkHealth
    fun tick(now: Ticks)
}

/**
 * Bytes sent, second by second, over the last [seconds] whole seconds. The rate is the mean over
 * the seconds that were noted, so a link up for one second is not read as slower than it is.
 */
class LinkStatsWindow(private val seconds: Int = 3) {
    /**
     * Maps a whole second to the bytes noted in it; several notes in one second add up.
     */
    private val bytesBySecond = mutableMapOf<Long, Long>()

    fun note(second: Long, bytes: Long) {
        bytesBySecond[second] = (bytesBySecond[second] ?: 0L) + bytes
        // Drops seconds older than the window. With seconds = 3, a note at second 10 keeps keys 7
        // to 10.
        bytesBySecond.keys.removeAll { it < second - seconds }
    }

    /** The rate over the whole seconds before [second]. */
    fun bitsPerSecond(second: Long): Long {
        // The current, partly filled second is left out: at second 10 with seconds = 3, only keys
        // 7, 8 and 9 count.
        val window = bytesBySecond.filterKeys { it in second - seconds until second }
        // Divides by the seconds present, not by seconds. If only second 9 holds 1000 bytes, the
        // rate is 8000 bits per second, not 2666.
        return if (window.isEmpty()) 0 else window.values.sum() * 8 / window.size
    }
}
