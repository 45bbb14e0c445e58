/*
 * Seals media records under one AES key on the sending side, keeping one cipher, one reused
 * 12-byte nonce buffer, and the highest extended sequence so far. seal and close both run under
 * the object's lock, so that state is never used by two threads at once. After close,
 * MediaCipher.forget is given the key and cipher, and every later seal returns null.
 */
package evvirel.videodelay.net

import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.MediaFraming
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** Seals media records under one key: [MediaOpener]'s counterpart. */
class MediaSealer(key: ByteArray) : AutoCloseable {
    private val key: SecretKeySpec
    private val cipher: Cipher
    /** One nonce buffer is reused for every record, so seal is synchronized. */
    private val nonce = ByteArray(12)
    /** The highest extended sequence sealed, so the sequence is extended as the opener does. */
    private var highSequence = 0UL
    private var closed = false

    init {
        // The key must be MediaCipher.keyByteCount long, the same length PSKDerivation produces.
        require(key.size == MediaCipher.keyByteCount) {
            "a media key is ${MediaCipher.keyByteCount} bytes, not ${key.size}"
        }
        this.key = SecretKeySpec(key, "AES")
        cipher = Cipher.getInstance(MediaCipher.transformation)
    }

    /** Writes the sealed record into [into] from 0; its length, or null once closed or on failure. */
    @Synchronized
    fun seal(plaintext: ByteArray, offset: Int, length: Int, header: MediaDatagramHeader, into: ByteArray): Int? {
        if (closed) return null
        // After a wrap, sequence 3 following high 0xFFFF_FFFF extends to 2^32 + 3, not 3, so the
        // nonce does not repeat an earlier one.
        val extendedSequence = MediaFraming.extend(header.sequence, highSequence)
        // maxOf keeps an older sequence sealed late from moving the high mark back.
        highSequence = maxOf(highSequence, extendedSequence)
        return MediaCipher.sealRecord(
            cipher, key, nonce, plaintext, offset, length, header, extendedSequence.toLong(), into, 0, into.size,
        )
    }

    @Synchronized
    override fun close() {
        // A second close does nothing, so forget runs once.
        if (closed) return
        closed = true
        MediaCipher.forget(key, cipher)
    }
}
