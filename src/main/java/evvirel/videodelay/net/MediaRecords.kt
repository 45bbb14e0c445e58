/*
 * Carries media over a byte stream as one record per whole frame. sealFrame builds a
 * single-fragment header and has the MediaSealer write the header and ciphertext into an array of
 * exactly the right size. Reader reads the fixed header first, asks MediaFraming.recordBytes how
 * long the whole record is, then reads the rest into a buffer it reuses. The length next returns
 * is the record's extent in buffer; bytes past it are left over from earlier, longer records.
 */
package evvirel.videodelay.net

import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.MediaFraming
import evvirel.videodelay.domain.MediaFramingLimits
import java.io.InputStream

/** Media records on a TCP stream: one sealed record a frame, each a header and its sealed bytes. */
object MediaRecords {
    /** Reads records off [input] one at a time; only one caller may read at a time. */
    class Reader(private val input: InputStream, private val limits: MediaFramingLimits) {
        /** The last record read, from 0; reused and grown as records need. */
        var buffer = ByteArray(MediaFraming.headerBytes)
            private set

        /**
         * Blocks for the next record and returns its length, or -1 when the stream ends or its
         * next header claims no record within the limits.
         */
        fun next(): Int {
            val header = MediaFraming.headerBytes
            // readNBytes blocks until it has the count asked for or the stream ends, so a short
            // read means end of stream.
            if (input.readNBytes(buffer, 0, header) < header) return -1
            // A header that is not valid, or that claims more than maxFrameBytes plus the tag,
            // ends the reading.
            val length = MediaFraming.recordBytes(buffer, 0, limits) ?: return -1
            // The buffer grows to the exact record length and never shrinks; copyOf keeps the
            // header already read.
            if (buffer.size < length) buffer = buffer.copyOf(length)
            return if (input.readNBytes(buffer, header, length - header) < length - header) -1 else length
        }
    }

    /** The sealed record of one whole frame, or null when it is empty, too large or can't be sealed. */
    fun sealFrame(
        frame: ByteArray,
        emplacement: EmplacementID,
        isKeyframe: Boolean,
        sequence: UInt,
        sensorMicroseconds: ULong,
        sealer: MediaSealer,
        limits: MediaFramingLimits = MediaFramingLimits.standard,
        offset: Int = 0,
        length: Int = frame.size - offset,
    ): ByteArray? {
        // With the standard limits, an empty frame or one over 4 MiB gives null before anything is
        // sealed.
        if (length <= 0 || length > limits.maxFrameBytes) return null
        // The sealed part is the plaintext plus the cipher's tag, so the record is 29 + length +
        // tag bytes.
        val sealedBytes = length + MediaCipher.tagByteCount
        val header = MediaDatagramHeader(
            emplacement, sequence, fragmentIndex = 0, fragmentCount = 1, isKeyframe = isKeyframe,
            sensorMicroseconds = sensorMicroseconds, frameBytes = length, sealedBytes = sealedBytes,
        )
        val record = ByteArray(MediaFraming.headerBytes + sealedBytes)
        // Succeeds only when the sealer fills the whole array; a closed sealer returns null, and
        // that also gives null here.
        return if (sealer.seal(frame, offset, length, header, record) == record.size) record else null
    }
}
