/*
 * Defines the media record header, its 29-byte wire layout, the nonce built from it, and how
 * sequence numbers are extended across 32-bit wraparound, plus the sender's admission gate. A
 * sealer writes the header with write and builds the AES-GCM nonce with nonce and extend. A reader
 * first calls recordBytes to learn a record's length from its header, then parse to check and read
 * the remaining fields. MediaSendGate is separate state, kept by the sending stream.
 */
package evvirel.videodelay.domain

/** The camera places a console films from; each has its own media key. */
enum class EmplacementID {
    /**
     * The ordinal is the emplacement byte in both the header and the nonce, so reordering the
     * cases changes both.
     */
    one, two, three, four;

    companion object {
        val allCases: List<EmplacementID> get() = entries
    }
}

/** The plain header in front of every sealed media record; authenticated, not encrypted. */
data class MediaDatagramHeader(
    val emplacement: EmplacementID,
    val sequence: UInt,
    val fragmentIndex: Int,
    val fragmentCount: Int,
    val isKeyframe: Boolean,
    val sensorMicroseconds: ULong,
    /** The whole frame's length, before sealing. */
    val frameBytes: Int,
    /** How many bytes follow the header in this record: the ciphertext and its tag. */
    val sealedBytes: Int,
)

/** How large a media frame may be. */
data class MediaFramingLimits(val maxFrameBytes: Int) {
    companion object {
        val standard = MediaFramingLimits(maxFrameBytes = 4 * 1024 * 1024)
    }
}

sealed interface MediaFramingResult {
    data class success(val header: MediaDatagramHeader) : MediaFramingResult
    data object failure : MediaFramingResult
}

/**
 * The media header's wire form, 29 bytes, big-endian: "VD", version 1, emplacement, flags (bit 0:
 * keyframe), sequence (4), fragment index (2), fragment count (2), sensor microseconds (8), frame
 * bytes (4), sealed bytes (4).
 */
object MediaFraming {
    /**
     * 2 magic + 1 version + 1 emplacement + 1 flags + 4 + 2 + 2 + 8 + 4 + 4 = 29.
     */
    const val headerBytes = 29
    const val version = 1

    /** Room past the frame's own bytes for what sealing adds: the AES-GCM tag. */
    private const val sealOverheadBytes = 16

    fun write(header: MediaDatagramHeader, into: ByteArray, offset: Int, length: Int): Boolean {
        // Comparing offset with into.size - length checks the bounds without computing offset +
        // length, which could overflow.
        if (offset < 0 || length < headerBytes || offset > into.size - length) return false
        // The index must be below the count, and the count must fit in two bytes; index 3 of 3 is
        // refused.
        if (header.fragmentIndex !in 0 until header.fragmentCount || header.fragmentCount > 0xFFFF) return false
        into[offset] = 'V'.code.toByte()
        into[offset + 1] = 'D'.code.toByte()
        into[offset + 2] = version.toByte()
        into[offset + 3] = header.emplacement.ordinal.toByte()
        into[offset + 4] = if (header.isKeyframe) 1 else 0
        // put writes only the low bytes of the value, so each field keeps exactly its width.
        put(into, offset + 5, 4, header.sequence.toLong())
        put(into, offset + 9, 2, header.fragmentIndex.toLong())
        put(into, offset + 11, 2, header.fragmentCount.toLong())
        put(into, offset + 13, 8, header.sensorMicroseconds.toLong())
        put(into, offset + 21, 4, header.frameBytes.toLong())
        put(into, offset + 25, 4, header.sealedBytes.toLong())
        return true
    }

    /** The 12-byte AES-GCM nonce: emplacement, a zero byte, fragment index (2), extended sequence (8). */
    fun nonce(emplacement: EmplacementID, extendedSequence: Long, fragmentIndex: Int, into: ByteArray): Boolean {
        // The nonce is unique for each emplacement, fragment index and extended sequence, so under
        // one emplacement key no two records share a nonce.
        if (into.size != 12 || fragmentIndex !in 0..0xFFFF) return false
        into[0] = emplacement.ordinal.toByte()
        into[1] = 0
        put(into, 2, 2, fragmentIndex.toLong())
        put(into, 4, 8, extendedSequence)
        return true
    }

    /**
     * The whole record's length as the header at [offset] claims it, or null when those bytes are
     * no header or claim more than [limits] allow.
     */
    fun recordBytes(record: ByteArray, offset: Int, limits: MediaFramingLimits): Int? {
        // The whole 29-byte header must lie within the array from offset.
        if (offset < 0 || offset > record.size - headerBytes) return null
        if (record[offset] != 'V'.code.toByte() || record[offset + 1] != 'D'.code.toByte()) return null
        if (record[offset + 2] != version.toByte()) return null
        val sealed = get(record, offset + 25, 4)
        // Sealed bytes must be between 1 and maxFrameBytes + 16; with the standard limits that is
        // 4,194,320.
        if (sealed !in 1..limits.maxFrameBytes.toLong() + sealOverheadBytes) return null
        return headerBytes + sealed.toInt()
    }

    fun parse(record: ByteArray, offset: Int, length: Int, limits: MediaFramingLimits): MediaFramingResult {
        if (length < headerBytes || offset > record.size - length) return MediaFramingResult.failure
        // The record must be exactly as long as its header claims, so trailing bytes fail.
        if (recordBytes(record, offset, limits) != length) return MediaFramingResult.failure
        val emplacement = EmplacementID.allCases.getOrNull(record[offset + 3].toInt()) ?: return MediaFramingResult.failure
        val flags = record[offset + 4].toInt()
        val fragmentIndex = get(record, offset + 9, 2).toInt()
        val fragmentCount = get(record, offset + 11, 2).toInt()
        val frameBytes = get(record, offset + 21, 4)
        // Any flag bit other than bit 0 fails, so 3 is refused. A count of 0 refuses every index.
        if (flags and 1.inv() != 0 || fragmentIndex >= fragmentCount) return MediaFramingResult.failure
        // The frame length is checked against the limits only, not against sealedBytes.
        if (frameBytes !in 1..limits.maxFrameBytes.toLong()) return MediaFramingResult.failure
        return MediaFramingResult.success(
            MediaDatagramHeader(
                emplacement = emplacement,
                sequence = get(record, offset + 5, 4).toUInt(),
                fragmentIndex = fragmentIndex,
                fragmentCount = fragmentCount,
                isKeyframe = flags == 1,
                sensorMicroseconds = get(record, offset + 13, 8).toULong(),
                frameBytes = frameBytes.toInt(),
                sealedBytes = length - headerBytes,
            )
        )
    }

    /**
     * The 64-bit sequence whose low 32 bits are [sequence], nearest to [highSequence], so a
     * counter that wrapped past 2^32 keeps counting up.
     */
    fun extend(sequence: UInt, highSequence: ULong): ULong {
        // With highSequence 0x1_FFFF_FFF0 and sequence 5, the candidate 0x1_0000_0005 lies more
        // than 2^31 below high, so the result is 0x2_0000_0005. With high 0x2_0000_0005 and
        // sequence 0xFFFF_FFF0, the candidate 0x2_FFFF_FFF0 is more than 2^31 above high, so the
        // result is 0x1_FFFF_FFF0. The candidate >= wrap test keeps the first epoch from going
        // below zero: high 5 with sequence 0xFFFF_FFF0 stays 0xFFFF_FFF0.
        val wrap = 1UL shl 32
        val candidate = (highSequence and (wrap - 1UL).inv()) or sequence.toULong()
        return when {
            candidate + wrap / 2UL < highSequence -> candidate + wrap
            candidate > highSequence + wrap / 2UL && candidate >= wrap -> candidate - wrap
            else -> candidate
        }
    }

    private fun put(into: ByteArray, at: Int, count: Int, value: Long) {
        // Writes big-endian, most significant byte first; bytes of value above count are dropped.
        for (i in 0 until count) into[at + i] = (value ushr (8 * (count - 1 - i))).toByte()
    }

    /**
     * Masking with 0xFF stops sign extension. An 8-byte read can come back as a negative Long,
     * which toULong restores.
     */
    private fun get(from: ByteArray, at: Int, count: Int): Long =
        (0 until count).fold(0L) { total, i -> (total shl 8) or (from[at + i].toLong() and 0xFF) }
}

/**
 * Decides which frames the sensor sends while earlier ones are still with the socket. Once
 * [maxFramesInFlight] are unwritten, frames are held back; after a frame is held back or dropped,
 * only a keyframe is admitted, so the console never gets a frame it cannot decode. A new gate
 * waits for a keyframe too. Not thread-safe: the stream calls it under its lock.
 */
class MediaSendGate(private val maxFramesInFlight: Int = 3) {
    /**
     * Send times, oldest first; its size is the number of noteSent calls not yet matched by
     * noteProcessed.
     */
    private val sentAt = ArrayDeque<Ticks>()
    /**
     * Starts true, so a new gate refuses everything until a keyframe.
     */
    private var awaitingKeyframe = true

    /** Frames held back since this gate was made. */
    var skipped: ULong = 0UL
        private set

    val framesInFlight: Int get() = sentAt.size

    /**
     * With the default limit of 3: once three frames are in flight, even a keyframe is refused and
     * the gate waits for a keyframe again. After noteProcessed frees a slot, delta frames are
     * still refused until a keyframe is admitted. admit itself never records a send.
     */
    fun admit(isKeyframe: Boolean, now: Ticks): Boolean {
        if (sentAt.size >= maxFramesInFlight) interrupt() else if (isKeyframe) awaitingKeyframe = false
        if (!awaitingKeyframe) return true
        skipped += 1UL
        return false
    }

    fun noteSent(now: Ticks) = sentAt.addLast(now)

    /**
     * Frees the oldest slot; calling it with nothing in flight does nothing.
     */
    fun noteProcessed() {
        sentAt.removeFirstOrNull()
    }

    /** A frame went missing, so the next one sent must be a keyframe. */
    fun interrupt() {
        awaitingKeyframe = true
    }

    /** A new connection: nothing is in flight, and it must begin with a keyframe. */
    fun restart() {
        sentAt.clear()
        interrupt()
    }

    /** How long the oldest frame still in flight has been with the socket. */
    fun queueAge(now: Ticks): TickSpan = sentAt.firstOrNull()?.let { now - it } ?: TickSpan(0)
}
