/*
 * Encrypts and decrypts media datagrams with AES-GCM, keeping the framed header in clear at the
 * front of the packet while binding it as authenticated data. The public seal and open build a
 * fresh Cipher and key per call and delegate to sealRecord and openRecord, which take a
 * caller-held cipher and nonce buffer that is overwritten on every record. Bounds failures and
 * caught crypto exceptions come back as null rather than being thrown.
 */
package evvirel.videodelay.net

import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.MediaFraming
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/GCM sealing and opening of media datagrams.
 *
 * The nonce is derived from the header's emplacement, the extended sequence
 * and the fragment index.
 */
object MediaCipher {
    const val tagByteCount = 16
    const val keyByteCount = 32
    const val transformation = "AES/GCM/NoPadding"

    /** Header bytes are both AAD and the leading packet bytes. */
    fun seal(
        plaintext: ByteArray,
        header: MediaDatagramHeader,
        extendedSequence: Long,
        key: ByteArray,
        into: ByteArray,
    ): Int? {
        // An empty key returns null here; a key of any other length reaches cipher.init, where a
        // rejected size is turned into null by refusingFailures.
        val sessionKey = keySpec(key) ?: return null
        return sealRecord(
            cipher = Cipher.getInstance(transformation),
            key = sessionKey,
            nonce = ByteArray(12),
            plaintext = plaintext,
            plaintextOffset = 0,
            plaintextLength = plaintext.size,
            header = header,
            extendedSequence = extendedSequence,
            into = into,
            intoOffset = 0,
            intoLength = into.size,
        )
    }

    /** Refuses forged or malformed records by returning null. */
    fun open(
        datagram: ByteArray,
        header: MediaDatagramHeader,
        extendedSequence: Long,
        key: ByteArray,
    ): ByteArray? {
        val sessionKey = keySpec(key) ?: return null
        return openRecord(
            cipher = Cipher.getInstance(transformation),
            key = sessionKey,
            nonce = ByteArray(12),
            datagram = datagram,
            offset = 0,
            length = datagram.size,
            header = header,
            extendedSequence = extendedSequence,
        )
    }

    private fun keySpec(key: ByteArray): SecretKeySpec? =
        if (key.isEmpty()) null else SecretKeySpec(key, "AES")

    /**
     * Only security, argument and state exceptions become null, including a failed tag check
     * during decryption; any other exception, such as an index error, still propagates to the
     * caller.
     */
    internal inline fun <T> refusingFailures(body: () -> T): T? = try {
        body()
    } catch (e: GeneralSecurityException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: IllegalStateException) {
        null
    }

    /** Writes header, ciphertext and tag into [into]; returns the written byte count or null. */
    internal fun sealRecord(
        cipher: Cipher,
        key: SecretKeySpec,
        nonce: ByteArray,
        plaintext: ByteArray,
        plaintextOffset: Int,
        plaintextLength: Int,
        header: MediaDatagramHeader,
        extendedSequence: Long,
        into: ByteArray,
        intoOffset: Int,
        intoLength: Int,
    ): Int? {
        val headerBytes = MediaFraming.headerBytes
        // Bounds are checked before anything is written, so an undersized buffer returns null with
        // into untouched; for example a 1000-byte plaintext needs headerBytes + 1016 bytes.
        if (!plaintext.isSlice(plaintextOffset, plaintextLength)) return null
        if (!into.isSlice(intoOffset, intoLength)) return null
        val neededBytes =
            headerBytes + plaintextLength + tagByteCount
        if (intoLength < neededBytes) return null

        if (!MediaFraming.write(header, into, intoOffset, intoLength)) return null
        // The nonce is a pure function of emplacement, extended sequence and fragment index, so
        // repeating that triple under one key repeats the nonce.
        if (!MediaFraming.nonce(header.emplacement, extendedSequence, header.fragmentIndex, nonce)) return null

        return refusingFailures {
            cipher.init(
                Cipher.ENCRYPT_MODE,
                key,
                GCMParameterSpec(128, nonce),
            )
            // Authenticated data must be fed before doFinal; it covers exactly the header bytes
            // written just above.
            cipher.updateAAD(into, intoOffset, headerBytes)
            cipher.doFinal(
                plaintext,
                plaintextOffset,
                plaintextLength,
                into,
                intoOffset + headerBytes,
            )
            // GCM encryption emits plaintextLength ciphertext bytes plus the 16-byte tag, placed
            // right after the header.
            headerBytes + plaintextLength + tagByteCount
        }
    }

    /**
     * Returns a fresh plaintext array on success, or null on tag/parse failure.
     */
    internal fun openRecord(
        cipher: Cipher,
        key: SecretKeySpec,
        nonce: ByteArray,
        datagram: ByteArray,
        offset: Int,
        length: Int,
        header: MediaDatagramHeader,
        extendedSequence: Long,
    ): ByteArray? {
        val headerBytes = MediaFraming.headerBytes
        if (!datagram.isSlice(offset, length)) return null
        // With length = headerBytes + 16 this is zero and the record is refused, so a record must
        // carry at least one ciphertext byte.
        val cipherLength = length - headerBytes - tagByteCount
        if (cipherLength <= 0) return null

        if (!MediaFraming.nonce(header.emplacement, extendedSequence, header.fragmentIndex, nonce)) return null

        return refusingFailures {
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce))
            cipher.updateAAD(datagram, offset, headerBytes)
            // The tag is verified inside doFinal before any plaintext is returned, so a modified
            // header or body yields null.
            cipher.doFinal(
                datagram,
                offset + headerBytes,
                cipherLength + tagByteCount,
            )
        }
    }

    /**
     * Failures from either step are swallowed, so this call never throws.
     */
    internal fun forget(key: SecretKeySpec, cipher: Cipher) {
        runCatching { key.destroy() }
        runCatching {
            // Re-initialising with a newly allocated key replaces the session key in the cipher's
            // state.
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(ByteArray(keyByteCount), "AES"),
                GCMParameterSpec(128, ByteArray(12)),
            )
        }
    }

    /**
     * Comparing offset with size - length avoids the overflow that offset + length could hit; for
     * size 10, offset 4 and length 6 pass, while length 7 fails.
     */
    private fun ByteArray.isSlice(offset: Int, length: Int): Boolean =
        offset >= 0 && length >= 0 && offset <= size - length
}
