package evvirel.videodelay.net

import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/**
 * The loop a listener runs to accept connections.
 *
 * Accepted sockets are only handed on while a permit is free, so connections that never finish
 * cannot pile up without limit; a socket that arrives when none is free is closed at once.
 * Failures to accept are reported and retried after a growing pause.
 */
internal object Accepting {
    private const val firstBackoffMs = 50L
    private const val lastBackoffMs = 1_000L

    /** How many accepted connections may be pending at once. */
    const val maximumPending = 12

    /**
     * A pending connection's claim on one of the [maximumPending] permits. [release] gives the
     * permit back at most once, however often it is called.
     */
    class Permit(private val permits: Semaphore) {
        private val released = AtomicBoolean(false)

        fun release() {
            // Only the first call gives the permit back, even across threads. Without this, the
            // semaphore could hold more than [maximumPending] permits.
            if (released.compareAndSet(false, true)) {
                permits.release()
            }
        }
    }

    /**
     * Runs the loop until it is told to stop; returns only then.
     *
     * @param permits shared with every connection from this listener; a permit follows its
     *   connection until the connection releases it.
     * @param isClosed whether this loop is over. A failure to accept is not reported once it is.
     * @param onFailed called with each failure to accept while the loop is still running.
     */
    fun loop(
        server: ServerSocket,
        permits: Semaphore,
        isClosed: () -> Boolean,
        onFailed: (Throwable) -> Unit,
        handle: (Socket, Permit) -> Unit,
    ) {
        var backoffMs = firstBackoffMs
        while (!isClosed()) {
            val socket = try {
                // A successful accept resets the pause, so the next run of failures starts short
                // again.
                server.accept().also { backoffMs = firstBackoffMs }
            } catch (failure: Throwable) {
                // A failure caused by closing is not reported.
                if (isClosed() || server.isClosed) return
                // A failing callback must not end the loop.
                runCatching { onFailed(failure) }
                // Back off so a failure that persists does not spin.
                try {
                    Thread.sleep(backoffMs)
                } catch (interrupted: InterruptedException) {
                    // An interrupt during the pause ends the loop without reporting anything
                    // further.
                    return
                }
                // The pause doubles after each failure and then holds at the cap: 50, 100, 200,
                // 400, 800, then 1000 ms.
                backoffMs = min(backoffMs * 2, lastBackoffMs)
                continue
            }
            // Told to stop while accept was returning, so the new socket is closed rather than
            // handed on.
            if (isClosed()) {
                runCatching { socket.close() }
                return
            }
            // No permit is free, so the socket is dropped and the loop keeps accepting.
            if (!permits.tryAcquire()) {
                runCatching { socket.close() }
                continue
            }
            val permit = Permit(permits)
            try {
                // Once this returns normally, [handle] owns both the socket and the permit.
                handle(socket, permit)
            } catch (failure: Throwable) {
                // The connection was never taken, so hand the permit straight back.
                permit.release()
                runCatching { socket.close() }
            }
        }
    }
}
