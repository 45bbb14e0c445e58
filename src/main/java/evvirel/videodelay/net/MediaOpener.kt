/*
 * Holds one AES key and a reusable Cipher for MediaCipher.openRecord, returning decrypted bytes or
 * null. open and close are synchronized because the cipher and the 12-byte nonce buffer are shared
 * across calls. After close, the key goes to MediaCipher.forget and every open returns null.
 */
package evvirel.videodelay.net

import evvirel.videodelay.domain.MediaDatagramHeader
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** Authenticates and decrypts media records under one key. */
class MediaOpener(key: ByteArray) : AutoCloseable {
    private val key: SecretKeySpec
    private val cipher: Cipher
    private val nonce = ByteArray(12)
    private var closed = false

    init {
        // A key whose length differs from MediaCipher.keyByteCount makes construction throw
        // IllegalArgumentException.
        require(key.size == MediaCipher.keyByteCount) {
            "a media key is 32 bytes, not ${key.size}"
        }
        this.key = SecretKeySpec(key, "AES")
        cipher = Cipher.getInstance(MediaCipher.transformation)
    }
    /** Returns null once closed or when the record does not authenticate. */
    @Synchronized
    fun open(
        datagram: ByteArray,
        offset: Int,
        length: Int,
        header: MediaDatagramHeader,
        extendedSequence: ULong,
    ): ByteArray? {
        if (closed) return null
        return MediaCipher.openRecord(cipher, key, nonce, datagram, offset, length, header, extendedSequence.toLong())
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        MediaCipher.forget(key, cipher)
    }

    /**
     * Covers the whole array, from offset 0 to datagram.size.
     */
    fun open(
        datagram: ByteArray,
        header: MediaDatagramHeader,
        extendedSequence: ULong,
    ): ByteArray? =
        open(datagram, 0, datagram.size, header, extendedSequence)
}
