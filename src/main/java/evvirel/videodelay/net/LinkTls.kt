package evvirel.videodelay.net

import evvirel.videodelay.domain.KeyMaterial
import java.security.SecureRandom
import java.util.Hashtable
import kotlin.uuid.Uuid
import org.bouncycastle.tls.AlertDescription
import org.bouncycastle.tls.CipherSuite
import org.bouncycastle.tls.ExtensionType
import org.bouncycastle.tls.PSKTlsClient
import org.bouncycastle.tls.PSKTlsServer
import org.bouncycastle.tls.ProtocolVersion
import org.bouncycastle.tls.SecurityParameters
import org.bouncycastle.tls.TlsClientProtocol
import org.bouncycastle.tls.TlsPSKIdentity
import org.bouncycastle.tls.TlsPSKIdentityManager
import org.bouncycastle.tls.TlsProtocol
import org.bouncycastle.tls.TlsServerProtocol
import org.bouncycastle.tls.TlsSession
import org.bouncycastle.tls.crypto.TlsCrypto
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto

/**
 * TLS 1.2 with a pre-shared key over the link: the client and server endpoints,
 * the single cipher suite both offer, and an in-memory prewarm handshake.
 *
 * Built on `BcTlsCrypto`, BouncyCastle's own lightweight crypto.
 */
object LinkTls {
    /** 0x00A8, the only suite offered. */
    const val cipherSuite: Int = CipherSuite.TLS_PSK_WITH_AES_128_GCM_SHA256

    /** The only protocol version offered. */
    val protocolVersion: ProtocolVersion = ProtocolVersion.TLSv12

    /** One crypto provider for the process, created on first use. */
    internal val crypto: TlsCrypto by lazy { BcTlsCrypto(SecureRandom()) }

    /** The PSK identity announced for [consoleID]. */
    fun identity(consoleID: Uuid): ByteArray = KeyMaterial.pskIdentity(consoleID)

    /** A fresh array per call holding the single offered suite. */
    private fun suites(): IntArray = intArrayOf(cipherSuite)

    /** What one finished handshake negotiated -- read once, after it completes. */
    data class Negotiated(
        val cipherSuite: Int,
        val version: ProtocolVersion,
        val resumed: Boolean,
    ) {
        companion object {
            fun of(parameters: SecurityParameters) = Negotiated(
                cipherSuite = parameters.cipherSuite,
                version = parameters.negotiatedVersion,
                resumed = parameters.isResumedSession,
            )
        }
    }

    /** Client end of the link handshake; the PSK is copied in and scrubbed by [wipe]. */
    class Client private constructor(private val psk: Identity) :
        PSKTlsClient(crypto, psk) {

        /**
         * The key is copied, so the caller keeps its own array and wipe() scrubs only this copy.
         */
        constructor(key: ByteArray, consoleID: Uuid) :
            this(Identity(key.copyOf(), identity(consoleID)))

        /** Null until the handshake completes (and forever, if it doesn't). */
        @Volatile var negotiated: Negotiated? = null
            private set

        /** The description of the last alert the peer sent, if any. */
        @Volatile var alertReceived: Short? = null
            private set

        /** Scrub the PSK. */
        fun wipe() = psk.wipe()

        override fun getSupportedCipherSuites(): IntArray = suites()
        override fun getSupportedVersions(): Array<ProtocolVersion> = protocolVersion.only()

        /** Never resume; every connection is a fresh handshake. */
        override fun getSessionToResume(): TlsSession? = null

        override fun notifyAlertReceived(alertLevel: Short, alertDescription: Short) {
            // Recorded before the base class sees the alert; a later alert overwrites an earlier
            // one.
            alertReceived = alertDescription
            super.notifyAlertReceived(alertLevel, alertDescription)
        }

        override fun notifyHandshakeComplete() {
            super.notifyHandshakeComplete()
            // Read only after the base class has finished; if the handshake never completes, this
            // stays null.
            negotiated = Negotiated.of(context.securityParametersConnection)
        }
    }

    /** Server end of the link handshake; accepts only the one expected identity. */
    class Server private constructor(private val psk: IdentityManager) :
        PSKTlsServer(crypto, psk) {

        constructor(key: ByteArray, consoleID: Uuid) :
            this(IdentityManager(key.copyOf(), identity(consoleID)))

        @Volatile var negotiated: Negotiated? = null
            private set

        /** True once the client offered the identity this server expects. */
        val offeredOurIdentity: Boolean get() = psk.matched

        /** Scrub the PSK. */
        fun wipe() = psk.wipe()

        override fun getSupportedCipherSuites(): IntArray = suites()
        override fun getSupportedVersions(): Array<ProtocolVersion> = protocolVersion.only()

        /** Never resume a session. */
        override fun getSessionToResume(sessionID: ByteArray?): TlsSession? = null

        /** No session ID, so no session can be resumed later. */
        override fun getNewSessionID(): ByteArray? = null

        /**
         * Drop status_request, status_request_v2 and session_ticket from the
         * client's offer before the base class processes it.
         */
        @Suppress("UNCHECKED_CAST")
        override fun processClientExtensions(clientExtensions: Hashtable<*, *>?) {
            (clientExtensions as MutableMap<Int, *>?)?.remove(ExtensionType.status_request) // 5
            clientExtensions?.remove(ExtensionType.status_request_v2) // 17
            clientExtensions?.remove(ExtensionType.session_ticket) // 35
            // The entries are removed from the map in place before the base class processes the
            // offer, so the base class never sees them. A null offer passes through unchanged.
            super.processClientExtensions(clientExtensions)
        }

        override fun notifyHandshakeComplete() {
            super.notifyHandshakeComplete()
            negotiated = Negotiated.of(context.securityParametersConnection)
        }
    }

    /** The client's side: one key, one identity to offer it under. */
    private class Identity(private val key: ByteArray, private val identity: ByteArray) : TlsPSKIdentity {
        /**
         * Any hint from the server is ignored; the identity offered is fixed.
         */
        override fun skipIdentityHint() {}
        override fun notifyIdentityHint(psk_identity_hint: ByteArray?) {}
        /**
         * Copies are made on every call, so the library never holds a reference to the stored key
         * or identity.
         */
        override fun getPSKIdentity(): ByteArray = identity.copyOf()
        override fun getPSK(): ByteArray = key.copyOf()
        fun wipe() = key.fill(0)
    }

    /**
     * The server's side: one entry, compared byte-for-byte; the key is handed
     * out only on an exact identity match.
     */
    private class IdentityManager(private val key: ByteArray, private val identity: ByteArray) : TlsPSKIdentityManager {
        @Volatile var matched = false
            private set

        /**
         * No identity hint is offered to the client.
         */
        override fun getHint(): ByteArray? = null

        override fun getPSK(identity: ByteArray?): ByteArray? {
            // A null identity, or one that differs in any byte or in length, gets no key.
            if (identity != null && identity.contentEquals(this.identity)) {
                // Set only on a match and never reset, so it stays true after a later mismatch.
                matched = true
                // Each caller gets its own copy; wipe() scrubs only the array held here, not
                // copies already handed out.
                return key.copyOf()
            }
            return null
        }

        fun wipe() = key.fill(0)
    }

    /**
     * Run one complete handshake with a throwaway key over in-memory buffers, on
     * the calling thread, so the TLS and crypto code is loaded before a real
     * connection needs it. Returns what the client negotiated.
     */
    fun prewarm(): Negotiated? {
        // Fixed pattern 0, 1, ..., 15. Client and server share it, and it is used nowhere but
        // here.
        val key = ByteArray(16) { it.toByte() }
        // A random ID. Both ends derive the same identity from it, so the server's lookup matches.
        val consoleID = Uuid.random()
        val client = Client(key, consoleID)
        val server = Server(key, consoleID)

        return try {
            val clientPipe = TlsClientProtocol()
            val serverPipe = TlsServerProtocol()
            serverPipe.accept(server)
            clientPipe.connect(client)

            // Shuttle records both ways until neither side has anything to send,
            // for at most 32 rounds.
            for (round in 0 until 32) {
                val fromClient = drain(clientPipe)
                if (fromClient.isNotEmpty()) serverPipe.offerInput(fromClient)
                val fromServer = drain(serverPipe)
                if (fromServer.isNotEmpty()) clientPipe.offerInput(fromServer)
                // When both sides are idle the exchange is over; the 32-round cap bounds the loop
                // if it never settles.
                if (fromClient.isEmpty() && fromServer.isEmpty()) break
            }

            // Prove the channel, not just the handshake: one application record
            // each way exercises the record layer on both ends.
            val probe = byteArrayOf(1, 2, 3)
            clientPipe.writeApplicationData(probe, 0, probe.size)
            serverPipe.offerInput(drain(clientPipe))
            // Consumes the three decrypted probe bytes on the server side.
            serverPipe.readInput(ByteArray(probe.size), 0, probe.size)
            serverPipe.writeApplicationData(probe, 0, probe.size)
            clientPipe.offerInput(drain(serverPipe))
            clientPipe.readInput(ByteArray(probe.size), 0, probe.size)

            client.negotiated
        } finally {
            // Scrub the key copies held by both ends.
            client.wipe()
            // Done in finally, so both key copies are scrubbed even when a handshake step throws.
            server.wipe()
        }
    }

    private fun drain(protocol: TlsProtocol): ByteArray {
        // With no pending output the array is empty and readOutput is skipped.
        val out = ByteArray(protocol.availableOutputBytes)
        if (out.isNotEmpty()) protocol.readOutput(out, 0, out.size)
        return out
    }

    internal fun alertName(description: Short): String = AlertDescription.getText(description)
}
