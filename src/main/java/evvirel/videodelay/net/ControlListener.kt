package evvirel.videodelay.net

import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.LinkTimeouts
import evvirel.videodelay.domain.TickSpan

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.uuid.Uuid

import org.bouncycastle.tls.TlsServerProtocol

/**
 * The console's end of the control TCP link: accepts connections, runs the keyed TLS
 * handshake ([LinkTls]) on each of them under a deadline, and hands every admitted
 * channel to `onChannel`. Failed handshakes are reported to `onRefused`.
 */
internal class ControlListener private constructor(
    private val server: ServerSocket,
    /** Wiped on [close]. */
    private val key: ByteArray,
    private val consoleID: Uuid,
    private val handshakeDeadline: TickSpan,
    private val onChannel: (LinkControlChannel) -> Unit,
    private val onRefused: (LinkFailure) -> Unit,
    private val onFailed: (Throwable) -> Unit
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    /**
     * Sockets still mid-handshake, so close() can abort them before any channel exists.
     */
    private val greeting = Collections.synchronizedSet(mutableSetOf<Socket>())
    // At most this many handshakes in flight at once.
    private val permits = Semaphore(Accepting.maximumPending)

    val port: Int get() = server.localPort
    val isOpen: Boolean get() = !closed.get()

    private fun acceptLoop() {
        Accepting.loop(server, permits, { closed.get() }, onFailed) { socket, permit ->
            greeting.add(socket)
            try {
                LinkControlChannel.thread("videodelay-control-handshake") {
                    try {
                        handshake(socket)
                    } finally {
                        permit.release()
                    }
                }
            } catch (e: Throwable) {
                greeting.remove(socket)
                throw e
            }
        }
        // The accept loop has ended and nothing more can be accepted, so tear the rest down.
        close()
    }

    private fun handshake(socket: Socket) {
        // Rounds down to whole milliseconds but never below 1, so a sub-millisecond deadline (e.g.
        // 500_000 ns) still schedules a 1 ms watchdog instead of a zero delay.
        val deadlineMs = (handshakeDeadline.nanoseconds / 1_000_000L).coerceAtLeast(1L)
        val timedOut = AtomicBoolean(false)
        val watchdog = LinkControlChannel.timers.schedule(
            {
                timedOut.set(true)
                runCatching { socket.close() }
            },
            deadlineMs, TimeUnit.MILLISECONDS
        )

        var peer: LinkTls.Server? = null
        val admitted = try {
            Sockets.configure(socket)
            // Blocking reads also give up at the deadline; clamped because soTimeout is an Int and
            // the span may be longer.
            socket.soTimeout = deadlineMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            val tls = LinkTls.Server(key, consoleID).also { peer = it }
            val protocol = TlsServerProtocol(Sockets.tlsInput(socket), Sockets.tlsOutput(socket))
            protocol.accept(tls)
            // Admitted channels read without a timeout; only the handshake is bounded.
            socket.soTimeout = 0
            if (!watchdog.cancel(false) || timedOut.get()) {
                // The watchdog fired first and is closing the socket.
                throw SocketTimeoutException("deadline")
            }
            val negotiated = checkNotNull(tls.negotiated) { "handshake completed with nothing negotiated" }
            LinkControlChannel(socket, protocol, negotiated)
        } catch (e: Throwable) {
            watchdog.cancel(false)
            greeting.remove(socket)
            runCatching { socket.close() }
            // After close(), handshake errors are expected from sockets close() shut, so they are
            // not reported.
            if (!closed.get()) {
                val failure = LinkFailure.diagnose(
                    e, tcpUp = true, timedOut = timedOut.get(),
                    handshakeDeadline.seconds
                )
                onRefused(
                    if (failure is LinkFailure.HandshakeFailed && !timedOut.get() &&
                        peer?.offeredOurIdentity == true && LinkFailure.isKeyMismatch(e)
                    ) {
                        // The peer offered our identity but the keys did not match.
                        LinkFailure.HandshakeFailed(failure.detail, provesWrongKey = true)
                    } else {
                        failure
                    }
                )
            }
            return
        } finally {
            // The handshake's key material is wiped on every exit.
            peer?.wipe()
        }

        greeting.remove(socket)
        // close() may have run while this handshake finished; the channel is then stopped instead
        // of being handed over.
        if (closed.get()) {
            admitted.stop()
        } else {
            try {
                // A throwing handler must not leave the admitted channel open.
                onChannel(admitted)
            } catch (e: Throwable) {
                admitted.stop("the r\u00e9gie's handler failed: ${Sockets.describe(e)}")
            }
        }
    }

    override fun close() {
        // close() runs at most once, whether called by the owner or by the accept loop when it
        // ends.
        if (!closed.compareAndSet(false, true)) return
        runCatching { server.close() }
        // A synchronized set must be locked while it is copied; clearing it means later removals
        // by handshake threads are no-ops.
        val pending = synchronized(greeting) { ArrayList(greeting).also { greeting.clear() } }
        for (socket in pending) runCatching { socket.close() }
        // Nothing can handshake any more, so the pairing key is no longer needed.
        key.fill(0)
    }

    companion object {
        /**
         * Starts listening and returns once the port is bound.
         *
         * @param bind The address to bind, or null for all of them.
         * @param port The port to bind, 0 for any free one.
         */
        fun open(
            material: KeyMaterial,
            onChannel: (LinkControlChannel) -> Unit,
            onRefused: (LinkFailure) -> Unit = {},
            onFailed: (Throwable) -> Unit = {},
            bind: InetAddress? = null,
            port: Int = 0,
            handshakeDeadline: TickSpan = LinkTimeouts.handshake
        ): ControlListener {
            val server = ServerSocket()
            try {
                // Must be set before bind to take effect, letting a restarted console reuse a port
                // still in TIME_WAIT.
                server.reuseAddress = true
                server.bind(InetSocketAddress(bind, port))
            } catch (e: Exception) {
                // Don't leak the socket when binding fails.
                runCatching { server.close() }
                throw e
            }
            val listener = ControlListener(
                server, PSKDerivation.pairingKey(material), material.consoleID,
                handshakeDeadline, onChannel, onRefused, onFailed
            )
            // The accept thread starts only once the listener is fully constructed.
            LinkControlChannel.thread("videodelay-control-accept") { listener.acceptLoop() }
            return listener
        }
    }
}
