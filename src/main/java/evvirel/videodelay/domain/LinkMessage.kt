/*
 * Encodes and decodes control-link messages as byte bodies that start with a tag, using
 * DataOutputStream and DataInputStream. encoded writes the tag and then the case's fields. decode
 * reads a tag, builds the matching case, and accepts it only when every byte has been used. Both
 * sides catch IOException and return null, so an overlong string or salt, an unknown ordinal, and
 * truncated or trailing bytes all give null rather than throwing. Each tag's write order must
 * match its read order exactly; the data classes at the end are the payloads.
 */
package evvirel.videodelay.domain

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import kotlin.uuid.Uuid

/**
 * One message of the control link. Encoded as a tag byte and then the case's fields in order:
 * numbers as 8-byte big-endian, strings as modified UTF-8 behind a 2-byte length, IDs as 16 bytes,
 * cases of a fixed set as one byte (255 for none), an optional number behind a presence byte.
 */
sealed class LinkMessage(private val tag: Int) {
    data class hello(val value: Hello) : LinkMessage(0)
    /**
     * Not a data class, so two welcomes are equal only when they are the same object.
     */
    class welcome(val value: Welcome) : LinkMessage(1)
    data object ready : LinkMessage(2)
    data class reject(val value: String) : LinkMessage(3)
    data class error(val value: String) : LinkMessage(4)
    data class probe(val value: Probe) : LinkMessage(5)
    data class probeAck(val value: ProbeAck) : LinkMessage(6)
    data class start(val value: StartSpec) : LinkMessage(7)
    data class reconfigure(val value: Reconfigure) : LinkMessage(8)
    data class status(val value: SensorStatus) : LinkMessage(9)
    data object heartbeat : LinkMessage(10)
    data object stop : LinkMessage(11)
    data object sleep : LinkMessage(12)
    data object wake : LinkMessage(13)

    /** The message's body, or null when a string in it is too long to encode. */
    fun encoded(): ByteArray? = try {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).run {
            writeByte(tag)
            when (this@LinkMessage) {
                is hello -> value.run {
                    write(deviceID.toByteArray())
                    writeUTF(kind)
                    writeUTF(name)
                    // Width, height and fps go out as three longs, matching the three readLong
                    // calls in decode.
                    capabilities.run { longs(maxWidth, maxHeight, maxFps) }
                }
                is welcome -> value.run {
                    // A null emplacement is written as 255; real ordinals are 0 to 3.
                    writeByte(emplacement?.ordinal ?: 255)
                    writeUTF(name)
                    // The length prefix is an unsigned 2-byte short, so a longer salt throws and
                    // the catch below turns it into null.
                    if (mediaSalt.size > 0xFFFF) throw IOException("a salt of ${mediaSalt.size} bytes")
                    writeShort(mediaSalt.size)
                    write(mediaSalt)
                    writeLong(mediaPort)
                    spec(config)
                }
                is reject -> writeUTF(value)
                is error -> writeUTF(value)
                is probe -> longs(value.id, value.t0)
                is probeAck -> value.run { longs(id, t0, t1, t2) }
                is start -> spec(value)
                is reconfigure -> value.run {
                    writeByte(mode?.ordinal ?: 255)
                    // Each field is a presence byte followed by 8 bytes only when present. For
                    // example, Reconfigure(delayed, null, 1080, null, 2_000_000) writes 0, then 0,
                    // then 1 and 8 bytes, then 0, then 1 and 8 bytes.
                    for (field in listOf(width, height, fps, bitrate)) {
                        writeBoolean(field != null)
                        if (field != null) writeLong(field)
                    }
                }
                is status -> value.run {
                    writeLong(batteryPermille)
                    writeByte(thermal.ordinal)
                    // The ULong rate travels as its bit pattern: ULong.MAX_VALUE goes out as -1,
                    // and toULong in decode restores it.
                    longs(encoderRate.toLong(), rotation)
                }
                // Cases without fields are just the tag byte.
                ready, heartbeat, stop, sleep, wake -> Unit
            }
        }
        bytes.toByteArray()
    } catch (e: IOException) {
        // writeUTF throws UTFDataFormatException, an IOException, for strings over 65,535 encoded
        // bytes.
        null
    }

    companion object {
        /** The message [body] holds, or null for an unknown tag, a truncated or an overlong body. */
        fun decode(body: ByteArray): LinkMessage? = try {
            val input = DataInputStream(ByteArrayInputStream(body))
            // available() of 0 means the whole array was read, so a single trailing byte rejects
            // the body.
            input.message().takeIf { input.available() == 0 }
        } catch (e: IOException) {
            null
        }

        /**
         * Kotlin evaluates arguments left to right, so the nested read calls consume the fields in
         * wire order.
         */
        private fun DataInputStream.message(): LinkMessage? = when (readUnsignedByte()) {
            0 -> hello(Hello(Uuid.fromByteArray(ByteArray(16).also(::readFully)), readUTF(), readUTF(),
                SensorCapabilities(readLong(), readLong(), readLong())))
            // 255 becomes null; any other byte goes through case, which throws for ordinals 4 to
            // 254.
            1 -> welcome(Welcome(readUnsignedByte().let { if (it == 255) null else EmplacementID.entries.case(it) },
                readUTF(), ByteArray(readUnsignedShort()).also(::readFully), readLong(), spec()))
            2 -> ready
            3 -> reject(readUTF())
            4 -> error(readUTF())
            5 -> probe(Probe(readLong(), readLong()))
            6 -> probeAck(ProbeAck(readLong(), readLong(), readLong(), readLong()))
            7 -> start(spec())
            8 -> reconfigure(Reconfigure(readUnsignedByte().let { if (it == 255) null else Mode.entries.case(it) },
                optional(), optional(), optional(), optional()))
            // A thermal ordinal of 4 or more throws inside case, so decode returns null.
            9 -> status(SensorStatus(readLong(), ThermalLevel.entries.case(readUnsignedByte()), readLong().toULong(), readLong()))
            10 -> heartbeat
            11 -> stop
            12 -> sleep
            13 -> wake
            else -> null
        }

        private fun DataOutputStream.longs(vararg values: Long) = values.forEach(::writeLong)

        private fun DataOutputStream.spec(spec: StartSpec) = spec.run {
            writeByte(mode.ordinal)
            longs(width, height, fps, bitrate)
        }

        private fun DataInputStream.spec() =
            StartSpec(Mode.entries.case(readUnsignedByte()), readLong(), readLong(), readLong(), readLong())

        private fun DataInputStream.optional(): Long? = if (readBoolean()) readLong() else null

        /**
         * Turns an out-of-range ordinal into an IOException, so decode's catch yields null.
         */
        private fun <T> List<T>.case(ordinal: Int): T = getOrNull(ordinal) ?: throw IOException("no case $ordinal")
    }
}

data class Hello(val deviceID: Uuid, val kind: String, val name: String, val capabilities: SensorCapabilities)

/** Who the sensor says it is. */
data class PeerIdentity(val deviceID: Uuid, val kind: String, val name: String)

/** The most the sensor's camera can capture. */
data class SensorCapabilities(val maxWidth: Long, val maxHeight: Long, val maxFps: Long)

/** The console's answer to HELLO: the emplacement the sensor films, and where its media go. */
class Welcome(
    val emplacement: EmplacementID?,
    /** The emplacement's name. */
    val name: String,
    /** Mixed into the emplacement's media key, fresh for each welcome. */
    val mediaSalt: ByteArray,
    val mediaPort: Long,
    val config: StartSpec,
)

data class Probe(val id: Long, val t0: Long)

/** The answer to a probe; [t1] and [t2], when the sensor received it and answered, in µs. */
data class ProbeAck(val id: Long, val t0: Long, val t1: Long, val t2: Long)

enum class Mode { delayed }

data class CaptureProfile(val width: Long, val height: Long, val fps: Long, val bitrate: Long) {
    companion object {
        val standard = CaptureProfile(width = 1920, height = 1080, fps = 30, bitrate = 8_000_000)
    }
}

/** What the console asks the sensor to capture. */
data class StartSpec(val mode: Mode, val width: Long, val height: Long, val fps: Long, val bitrate: Long) {
    constructor(mode: Mode, profile: CaptureProfile) :
        this(mode, profile.width, profile.height, profile.fps, profile.bitrate)
}

/** A change to the capture; each field is null when unchanged. */
data class Reconfigure(val mode: Mode?, val width: Long?, val height: Long?, val fps: Long?, val bitrate: Long?)

enum class ThermalLevel { nominal, fair, serious, critical }

/**
 * batteryPermille is thousandths of full charge, so 800 means 80%.
 */
data class SensorStatus(val batteryPermille: Long, val thermal: ThermalLevel, val encoderRate: ULong, val rotation: Long)
