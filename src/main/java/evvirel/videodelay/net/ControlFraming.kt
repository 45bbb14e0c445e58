package evvirel.videodelay.net

import evvirel.videodelay.domain.LinkMessage
import java.io.EOFException
import java.io.InputStream

/** Four bytes, big-endian, saying how long the message that follows is, then the message. */
object ControlFraming {
    /**
     * The most a single message may claim to be. The prefix is read before the body, so the cap
     * keeps a lying prefix from making the reader allocate a large buffer.
     */
    const val maximumMessageBytes = 64 * 1024

    const val prefixByteCount = 4

    /** The framed message, or null when it has no encoding or cannot be framed. */
    fun frame(message: LinkMessage): ByteArray? = message.encoded()?.let(::frame)

    fun frame(payload: ByteArray): ByteArray? {
        // Empty payloads are refused as well as oversized ones, matching [length], which rejects a
        // claimed length of zero.
        if (payload.isEmpty() || payload.size > maximumMessageBytes) return null
        val framed = ByteArray(prefixByteCount + payload.size)
        val length = payload.size
        // The length is written big-endian; for example, 300 bytes gives 00 00 01 2C.
        framed[0] = (length ushr 24).toByte()
        framed[1] = (length ushr 16).toByte()
        framed[2] = (length ushr 8).toByte()
        framed[3] = length.toByte()
        payload.copyInto(framed, prefixByteCount)
        return framed
    }

    /** The length a prefix claims, or null when the length itself is the problem. */
    fun length(prefix: ByteArray, offset: Int = 0): Int? {
        // At least four bytes must remain from [offset].
        require(offset in 0..prefix.size - prefixByteCount) { "a prefix is $prefixByteCount bytes" }
        // The bytes are masked and widened to Long, so a top byte of 0x80 or more cannot go
        // negative. For example, FF FF FF FF reads as 4294967295, which is then refused.
        val claimed =
            (prefix[offset].toLong() and 0xFF shl 24) or
            (prefix[offset + 1].toLong() and 0xFF shl 16) or
            (prefix[offset + 2].toLong() and 0xFF shl 8) or
            (prefix[offset + 3].toLong() and 0xFF)
        return if (claimed in 1..maximumMessageBytes) claimed.toInt() else null
    }

    /** What one message read out of a stream turned out to be. */
    sealed interface Read {
        data class Message(val message: LinkMessage) : Read

        /** A length that was honest but whose body was not a message this protocol has. */
        data class Unreadable(val byteCount: Int) : Read

        /** The stream ended cleanly on a message boundary. */
        data object End : Read

        data class Lost(val reason: String) : Read
    }

    /** Reads messages off [input] one at a time, for as long as the stream goes on. */
    class Reader(private val input: InputStream) {
        /**
         * This buffer is reused by every call, so only one caller may read at a time.
         */
        private val prefix = ByteArray(prefixByteCount)

        /** Blocks until a message arrives, the stream ends, or it dies - whichever is first. */
        fun next(): Read {
            // The first byte is read alone so an end before any byte counts as clean, while an end
            // later in the prefix counts as lost.
            val first = input.read()
            if (first < 0) return Read.End
            prefix[0] = first.toByte()
            if (!readFully(prefix, 1, prefixByteCount - 1)) return Read.Lost("stream ended inside a length")
            val size = length(prefix) ?: return Read.Lost("impossible length ${unsigned(prefix)}")
            // The body is at most [maximumMessageBytes], since [length] refuses anything larger.
            val body = ByteArray(size)
            if (!readFully(body, 0, size)) return Read.Lost("stream ended inside a message of $size bytes")
            // A body that does not decode is reported as unreadable; the stream stays framed.
            val message = LinkMessage.decode(body) ?: return Read.Unreadable(size)
            return Read.Message(message)
        }

        /** False when the data ran out before [length] bytes did. */
        private fun readFully(into: ByteArray, offset: Int, length: Int): Boolean {
            var done = 0
            while (done < length) {
                val read = try {
                    // Some streams throw instead of returning -1; both mean the data ran out.
                    input.read(into, offset + done, length - done)
                } catch (failure: EOFException) {
                    -1
                }
                if (read < 0) return false
                done += read
            }
            return true
        }

        /**
         * Gives the full unsigned 32-bit claim for the report, such as 4294967295 rather than -1.
         */
        private fun unsigned(prefix: ByteArray) = prefix.fold(0L) { total, byte -> (total shl 8) or (byte.toLong() and 0xFF) }
    }
}
