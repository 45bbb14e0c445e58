/*
 * Both keys come from one HKDF over the typed code and differ only in salt and info. The pairing
 * key is salted with the console ID's bytes. A media key uses the welcome's random salt and an
 * info string naming the console and the emplacement, so each emplacement has its own key.
 */
package evvirel.videodelay.net

import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.KeyMaterial
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/**
 * The keys both ends derive from a pairing, with HKDF-SHA256 over the typed code. Each call
 * returns a fresh array, which the caller zeroes.
 */
object PSKDerivation {
    /** The shortest media salt a key is derived from. */
    const val minimumSaltBytes = 16

    /** The control link's TLS PSK, bound to the code and the console's ID. */
    fun pairingKey(material: KeyMaterial): ByteArray =
        derive(material, material.consoleID.toByteArray(), "videodelay pairing")

    /** The 32-byte media key of [emplacement], or null for a salt shorter than [minimumSaltBytes]. */
    fun mediaKey(material: KeyMaterial, salt: ByteArray, emplacement: EmplacementID): ByteArray? =
        if (salt.size < minimumSaltBytes) null
        else derive(material, salt, "videodelay media ${material.consoleID} ${emplacement.name}")

    private fun derive(material: KeyMaterial, salt: ByteArray, info: String): ByteArray {
        val code = material.code.value.encodeToByteArray()
        val generator = HKDFBytesGenerator(SHA256Digest())
        generator.init(HKDFParameters(code, salt, info.encodeToByteArray()))
        // init runs before the zeroing, so the generator is set up from the real code; only this
        // encoded copy is cleared.
        code.fill(0)
        // Both keys are MediaCipher.keyByteCount bytes long.
        return ByteArray(MediaCipher.keyByteCount).also { generator.generateBytes(it, 0, it.size) }
    }
}
