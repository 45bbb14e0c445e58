/*
 * Holds what both ends of a pairing start from: the typed code and the console ID, bundled as
 * KeyMaterial for key derivation, plus the PSK identity string offered in the TLS handshake.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/** The code a user types on the sensor to pair it with a console. */
@JvmInline
value class PairingCode(val value: String)

/** What both ends of a pairing know: the typed code and the console it pairs with. */
class KeyMaterial(val code: PairingCode, val consoleID: Uuid) {
    companion object {
        /**
         * The PSK identity for [consoleID]. It is derived from the console's ID alone, so a peer
         * with the wrong code still offers the identity the console expects.
         */
        fun pskIdentity(consoleID: Uuid): ByteArray = "videodelay-control:$consoleID".encodeToByteArray()
    }
}
