package evvirel.videodelay.net

import evvirel.videodelay.domain.CaptureProfile
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.Hello
import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.LinkHealth
import evvirel.videodelay.domain.LinkMessage
import evvirel.videodelay.domain.LinkStatsWindow
import evvirel.videodelay.domain.LinkTimeouts
import evvirel.videodelay.domain.LinkTransport
import evvirel.videodelay.domain.Mode
import evvirel.videodelay.domain.PairingCode
import evvirel.videodelay.domain.PeerIdentity
import evvirel.videodelay.domain.ProbeAck
import evvirel.videodelay.domain.Reconfigure
import evvirel.videodelay.domain.SensorAttachment
import evvirel.videodelay.domain.SensorCapabilities
import evvirel.videodelay.domain.SensorEvent
import evvirel.videodelay.domain.SensorLinkPort
import evvirel.videodelay.domain.SensorStatus
import evvirel.videodelay.domain.StartSpec
import evvirel.videodelay.domain.ThermalLevel
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import java.net.InetAddress
import kotlin.uuid.Uuid

/**
 * The capteur's side of the link.
 *
 * It runs the whole connection: browsing for the regies, staying attached, sending cadenced status,
 * reporting thermal and battery, and obeying `RECONFIGURE`.
 *
 * A connection attempt runs on a background thread, so `connect` returns at once and the pairing screen
 * stays responsive.
 */
class SensorLink(
    private val identity: PeerIdentity,
    private val capabilities: SensorCapabilities,
    private val stream: SensorStream,
    private val browser: ConsoleBrowsing,
    private val battery: () -> Long,
    private val thermal: () -> ThermalLevel,
    private val rotation: () -> Long,
    private val clock: () -> Ticks,
    private val main: (() -> Unit) -> Unit,
    private val log: (String) -> Unit = {},
    private val screenSleep: (Boolean) -> Unit = {},
    private val dialer: (ConsoleEndpoint, KeyMaterial) -> LinkControlChannel = { endpoint, material ->
        LinkControlChannel.dial(endpoint.host, endpoint.port, material)
    },
) : SensorLinkPort {

    init {
        // The browser may report from another thread, so the event is handed to `main`.
        browser.onChange { consoles -> main { emit(SensorEvent.consolesChanged(consoles)) } }
    }

    override fun onEvent(handler: (SensorEvent) -> Unit) {
        this.handler = handler
    }

    override fun browse(on: Boolean) {
        if (on) browser.start() else browser.stop()
    }

    /**
     * Start dialling the regie.
     * Any attempt underway is closed first; the dial itself runs off the caller's thread.
     */
    override fun connect(consoleID: Uuid, code: PairingCode) {
        // Closing first makes any dial still in flight stale, so its result is discarded when it
        // lands. It also resets the counters and wakes the screen.
        close()

        // The address is re-read from the browser on every attempt; the last address dialled for this
        // regie is remembered only as a fallback.
        val browsed = browser.endpoint(consoleID)
        val remembered = this.remembered

        val endpoint =
            browsed
                ?: remembered?.takeIf { it.consoleID == consoleID }?.endpoint
                ?: run {
                    // Without an address no thread is started; the caller learns of it as a
                    // dropped link.
                    note("connect: no address for the régie, neither browsed nor remembered")
                    emit(SensorEvent.linkDropped)
                    return
                }

        // The address actually dialled becomes the fallback for the next attempt at this régie.
        this.remembered = Remembered(consoleID, endpoint)
        note("connect: address from ${if (browsed != null) "the browser" else "memory"}")

        val attempt = Attempt(consoleID, code)
        this.attempt = attempt
        this.consoleID = consoleID

        val material = KeyMaterial(code, consoleID)

        // The handshake runs on a worker thread, and every result comes back through `main`; a result for
        // an attempt that has since been superseded is thrown away.
        LinkControlChannel.thread("videodelay-control-dial") {
            val channel =
                try {
                    dialer(endpoint, material)
                } catch (failure: LinkFailure) {
                    // A `LinkFailure` describes itself; other exceptions are described by
                    // `Sockets`.
                    main { dialFailed(attempt, failure.toString()) }
                    return@thread
                } catch (error: Exception) {
                    main { dialFailed(attempt, Sockets.describe(error)) }
                    return@thread
                }

            // The channel is handed to `main` whatever happens next; `channelUp` decides whether
            // it is still wanted.
            main { channelUp(attempt, channel) }
        }
    }

    /** Leave the regie, saying goodbye first when asked to. */
    override fun disconnect(goodbye: LinkMessage?) {
        // After leaving on purpose, a later `connect` must find the régie through the browser
        // again.
        remembered = null

        val channel = attempt?.channel
        if (goodbye != null && channel != null) {
            channel.send(goodbye, thenStop = true)
            // The channel is not stopped here, so the durable goodbye can still go out. Clearing
            // the attempt means the close that follows fails the attempt check in `closed`, and no
            // `linkDropped` is emitted.
            forget() // The close event that follows is not a surprise.
        } else {
            close()
        }
    }

    override fun send(message: LinkMessage) {
        attempt?.channel?.send(message)
    }

    /** Open the media path the WELCOME named.
     * Only arms when [attachment] is for the emplacement this capteur joined, so a stale event can never open the wrong socket. */
    override fun arm(attachment: SensorAttachment) {
        // Before a WELCOME there is no media target, and arming does nothing.
        val media = this.media ?: return

        if (media.emplacement != attachment.emplacement) {
            return
        }

        stream.arm(media.host, media.port, media.emplacement, media.key)
    }

    override fun disarm() {
        stream.disarm()
    }

    /** The regie's identity, when the service was advertised with one. */
    override fun consoleID(service: String): Uuid? = browser.consoleID(service)

    /** What the capteur reports to the regie. */
    override fun health(): LinkHealth {
        return LinkHealth(
            transport = if (attempt?.channel != null) LinkTransport.localNetwork else null,
            measuredUplink = stats.bitsPerSecond(currentSecond()),
            thermal = thermal(),
            batteryPermille = battery(),
        )
    }

    // --- Loop --------------------------------------------------------------------------------------

    /**
     * Drive the control link.
     *
     * Sends heartbeats and periodic status, and detects a silent regie via the watchdog deadline.
     * Nothing runs until a console is known and the control channel is up.
     */
    override fun tick(now: Ticks) {
        // Bytes are counted before the early returns, so the uplink rate keeps moving even with no
        // link.
        countBytes(now)

        val attempt = this.attempt ?: return
        val consoleID = this.consoleID ?: return
        val channel = attempt.channel ?: return // pairing underway

        val lastBeat = lastBeatSent
        // A null timestamp sends on the first tick after the channel comes up. `forget` nulls it,
        // so every new link beats at once.
        if (lastBeat == null || (now - lastBeat) >= LinkTimeouts.heartbeatInterval) {
            channel.send(LinkMessage.heartbeat)
            lastBeatSent = now
        }

        val lastStatus = lastStatusSent
        // Like the heartbeat, the first status goes out on the first tick of a new link, then
        // every 10 s.
        if (lastStatus == null || (now - lastStatus) >= statusInterval) {
            reportStatus()
            lastStatusSent = now
        }

        val heard = lastHeardFrom
        // Strictly greater, so silence of exactly the deadline is still tolerated.
        if (heard != null && (now - heard) > LinkTimeouts.heartbeatDeadline) {
            note("watchdog: nothing from the régie for ${"%.1f".format((now - heard).seconds)} s, dropping")
            close()
            emit(SensorEvent.linkDropped)
        }
    }

    fun reportStatus() {
        val channel = attempt?.channel ?: return

        channel.send(
            LinkMessage.status(
                SensorStatus(
                    batteryPermille = battery(),
                    thermal = thermal(),
                    encoderRate = stream.counters().frames,
                    rotation = rotation(),
                ),
            ),
        )
    }

    // --- Connection events -------------------------------------------------------------------------

    private fun dialFailed(
        attempt: Attempt,
        why: String,
    ) {
        // Only the current attempt may tear the link down; a late failure from an earlier dial is
        // ignored.
        if (attempt != this.attempt) return

        note("control channel failed ($why), dropping")
        close()
        emit(SensorEvent.linkDropped)
    }

    private fun channelUp(
        attempt: Attempt,
        channel: LinkControlChannel,
    ) {
        // A channel that arrives for a superseded attempt is stopped here. Nothing else holds it,
        // so it would otherwise stay open.
        if (attempt != this.attempt) {
            channel.stop()
            return
        }

        attempt.channel = channel
        // Starting the watchdog clock here means a régie that never sends anything is still
        // dropped after the deadline. While this is null the watchdog never fires.
        lastHeardFrom = clock()
        note("control channel up")

        // Both callbacks capture this attempt, which is what lets `received` and `closed`
        // recognise stale traffic.
        channel.start(
            onMessage = { message -> main { received(message, attempt) } },
            onClosed = { reason -> main { closed(attempt, reason) } },
        )

        channel.send(
            LinkMessage.hello(
                Hello(
                    deviceID = identity.deviceID,
                    kind = identity.kind,
                    name = identity.name,
                    capabilities = capabilities,
                ),
            ),
        )
    }

    private fun closed(
        attempt: Attempt,
        reason: String?,
    ) {
        // A close from a replaced channel must not drop the link that replaced it.
        if (attempt != this.attempt) return

        note("control channel closed (${reason ?: "stopped here"}), dropping")
        close()
        emit(SensorEvent.linkDropped)
    }

    private fun received(
        message: LinkMessage,
        attempt: Attempt,
    ) {
        // Messages still queued from a replaced channel are discarded.
        if (attempt != this.attempt) return

        val channel = attempt.channel ?: return
        lastHeardFrom = clock()

        when (message) {
            is LinkMessage.welcome -> {
                val welcome = message.value
                val consoleID = this.consoleID ?: return

                // A capteur that has not identified itself as its emplacement cannot be welcomed into a
                // capture session.
                val emplacement = welcome.emplacement ?: return
                // If no media key can be derived, the WELCOME is ignored: no READY is sent and no
                // event is emitted.
                val key = PSKDerivation.mediaKey(KeyMaterial(attempt.code, consoleID), welcome.mediaSalt, emplacement) ?: return

                if (welcome.mediaPort !in 1L..65535L) {
                    note("WELCOME names no media port; nothing to dial")
                    return
                }

                // The media target is set before `welcomed` is emitted, so a handler that calls
                // `arm` in response finds it.
                media = MediaTarget(
                    host = channel.remoteAddress,
                    port = welcome.mediaPort.toInt(),
                    emplacement = emplacement,
                    key = key,
                )

                channel.send(LinkMessage.ready)
                currentSpec = welcome.config

                emit(
                    SensorEvent.welcomed(
                        SensorAttachment(
                            consoleID = consoleID,
                            consoleName = name(consoleID),
                            emplacement = emplacement,
                            emplacementName = welcome.name,
                            config = welcome.config,
                        ),
                    ),
                )
            }

            is LinkMessage.reject -> {
                // `refused` is emitted before teardown, and `close` emits nothing itself, so the
                // handler sees a refusal rather than a `linkDropped`.
                emit(SensorEvent.refused(message.value))
                close()
            }

            is LinkMessage.probe -> {
                // Nanoseconds divided by 1_000 gives microseconds; 2_500_000_000 becomes
                // 2_500_000. Receive and send times are read back to back.
                val t1 = clock().value / 1_000
                val t2 = clock().value / 1_000
                channel.send(LinkMessage.probeAck(ProbeAck(message.value.id, message.value.t0, t1, t2)))
            }

            is LinkMessage.start -> {
                currentSpec = message.value
                emit(SensorEvent.reconfigured(message.value))
            }

            is LinkMessage.reconfigure -> {
                val spec = applying(message.value)
                currentSpec = spec
                emit(SensorEvent.reconfigured(spec))
            }

            LinkMessage.stop -> {
                note("the régie said STOP")
                // The handler hears `consoleEnded` instead of a drop.
                emit(SensorEvent.consoleEnded)
                close()
            }

            is LinkMessage.error -> {
                note("the régie closed the link: ${message.value}")
                emit(SensorEvent.refused(message.value))
                close()
            }

            LinkMessage.sleep -> setAsleep(true)
            LinkMessage.wake -> setAsleep(false)

            LinkMessage.heartbeat,
            LinkMessage.ready,
            is LinkMessage.hello,
            is LinkMessage.probeAck,
            is LinkMessage.status,
            -> Unit
        }
    }

    /**
     * Control of the capteur's screen, which the regie can ask to sleep and wake.
     */
    private fun setAsleep(asleep: Boolean) {
        // Repeated requests are ignored, so `screenSleep` is called only on a real change. This
        // includes the wake that every teardown forces.
        if (asleep == isAsleep) return
        isAsleep = asleep

        note(if (asleep) "the régie asked the screen to sleep" else "the screen wakes")
        screenSleep(asleep)
    }

    private fun applying(change: Reconfigure): StartSpec {
        // This default applies only when a RECONFIGURE arrives before any WELCOME or START has set
        // a spec.
        val current = currentSpec ?: StartSpec(Mode.delayed, CaptureProfile.standard)

        // Each field left null in the change keeps its current value.
        return StartSpec(
            mode = change.mode ?: current.mode,
            width = change.width ?: current.width,
            height = change.height ?: current.height,
            fps = change.fps ?: current.fps,
            bitrate = change.bitrate ?: current.bitrate,
        )
    }

    // An empty name stands in when the browser does not know the régie.
    private fun name(consoleID: Uuid): String = browser.name(consoleID) ?: ""

    private fun note(message: String) {
        log(message)
    }

    // --- Teardown ----------------------------------------------------------------------------------

    private fun close() {
        attempt?.channel?.stop()
        forget()
    }

    private fun forget() {
        attempt = null
        consoleID = null
        media = null
        currentSpec = null

        lastCountedBytes = 0
        lastBeatSent = null
        lastStatusSent = null
        lastHeardFrom = null

        // Every teardown path also closes the media path.
        stream.disarm()

        // Whatever state the link is left in, the screen must wake: a dropped link is not an asleep screen.
        setAsleep(false)
    }

    /**
     * The number of encoded bytes produced since the previous tick, folded into the uplink rate.
     * The capture counters are a running total; the difference between ticks is what was sent since.
     */
    private fun countBytes(now: Ticks) {
        val total = stream.counters().bytes
        // A running total that went down is clamped to zero, and the lower total becomes the new
        // baseline. For example, from 1_000_000 to 1_200_000 bytes gives 200_000 for this second.
        val delta = maxOf(0L, total - lastCountedBytes)
        lastCountedBytes = total

        // Ticks are nanoseconds here, so 12_345_000_000 falls into second 12.
        stats.note(now.value / 1_000_000_000, delta)
    }

    private fun currentSecond(): Long = clock().value / 1_000_000_000

    private fun emit(event: SensorEvent) {
        handler?.invoke(event)
    }

    /** Where the capture session is, once the regie has welcomed this capteur. */
    private class MediaTarget(
        val host: InetAddress,
        val port: Int,
        val emplacement: EmplacementID,
        val key: ByteArray,
    )

    private class Attempt(val consoleID: Uuid, val code: PairingCode) {
        var channel: LinkControlChannel? = null
    }

    /** The last regie dialled and the address it was reached at, kept so a re-dial has
     * somewhere to go when the browser has no service to offer. */
    private class Remembered(val consoleID: Uuid, val endpoint: ConsoleEndpoint)

    private var attempt: Attempt? = null
    private var consoleID: Uuid? = null
    private var media: MediaTarget? = null
    private var currentSpec: StartSpec? = null
    private var handler: ((SensorEvent) -> Unit)? = null
    private var remembered: Remembered? = null
    private var lastBeatSent: Ticks? = null
    private var lastStatusSent: Ticks? = null
    private var lastHeardFrom: Ticks? = null
    private val stats = LinkStatsWindow()
    private var lastCountedBytes = 0L
    private var isAsleep = false

    companion object {
        /** How often a `SensorStatus` is sent. */
        val statusInterval = TickSpan.seconds(10.0)
    }
}
