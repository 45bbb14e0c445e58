/*
 * Opens a TCP connection to a media host with a bounded connect timeout, applies the shared socket
 * options plus a traffic class, and returns the connected socket. On any failure the socket is
 * closed and the error is rethrown as a LinkFailure.
 */
package evvirel.videodelay.net

import evvirel.videodelay.domain.LinkTimeouts
import evvirel.videodelay.domain.TickSpan
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * TCP dial for media links.
 *
 * The caller owns the returned socket.
 */
object MediaLink {
    val connectTimeout: TickSpan = TickSpan.seconds(5.0)
    val anonymousTimeout: TickSpan = LinkTimeouts.handshake

    @Throws(LinkFailure::class)
    fun dial(
        host: InetAddress,
        port: Int,
        timeout: TickSpan = connectTimeout,
        socketFactory: () -> Socket = { Socket() },
    ): Socket {
        val socket = socketFactory()
        try {
            socket.connect(
                InetSocketAddress(host, port),
                (timeout.nanoseconds / 1_000_000).coerceIn(1L, Int.MAX_VALUE.toLong()).toInt(),
            )
            configure(socket)
            return socket
        } catch (error: Throwable) {
            runCatching { socket.close() }
            throw LinkFailure.diagnose(
                error = error,
                tcpUp = false,
                timedOut = false,
                deadlineSeconds = timeout.seconds,
            )
        }
    }

    /** Applies the shared socket options and a best-effort traffic class. */
    internal fun configure(socket: Socket) {
        Sockets.configure(socket)
        // 0x80: DSCP CS4
        runCatching { socket.trafficClass = 128 }
    }
}
