package evvirel.videodelay.net

import evvirel.videodelay.domain.SensorEvent
import java.net.SocketTimeoutException
import java.util.Locale
import org.bouncycastle.tls.AlertDescription
import org.bouncycastle.tls.TlsFatalAlert
import org.bouncycastle.tls.TlsFatalAlertReceived

/**
 * Classified reasons the link couldn't come up, plus the one way it can go
 * down afterwards.
 *
 * `Sockets.describe(error)` only yields a lower-layer reason, so [diagnose]
 * splits connect-stage failures from handshake failures and words each one
 * separately.
 */
sealed class LinkFailure(val detail: String) : Exception(detail) {

    /**
     * Prints the subclass name before the detail, for example "HandshakeFailed: no handshake
     * within 2.5 s".
     */
    override fun toString(): String = "${this::class.simpleName}: $detail"

    /** Nothing answered the connect, or there was no route to the host. */
    class Unreachable(detail: String) : LinkFailure(detail)

    /** The link was closed. */
    class Closed(detail: String) : LinkFailure(detail)

    /** The host exists but refused the connection. */
    class Refused(detail: String) : LinkFailure(detail)

    /**
     * The TCP connect succeeded but TLS did not come up.
     *
     * [provesWrongKey] marks a failure that shows the peer holds a different key,
     * as opposed to one that only suggests it.
     */
    class HandshakeFailed(detail: String, val provesWrongKey: Boolean = false) :
        LinkFailure(detail)

    /**
     * Every subclass reports the same event; the kind of failure is carried only by the type and
     * the detail.
     */
    val event: SensorEvent get() = SensorEvent.linkDropped

    companion object {
        /** TLS alerts taken as a sign that the far end does not hold this PSK. */
        private val keyMismatchAlerts =
            setOf(AlertDescription.bad_record_mac, AlertDescription.decrypt_error, AlertDescription.handshake_failure)

        /**
         * Matches an alert the peer sent as well as one raised on this side; any other throwable,
         * including a plain socket error, gives false.
         */
        fun isKeyMismatch(error: Throwable): Boolean = when (error) {
            is TlsFatalAlertReceived -> error.alertDescription in keyMismatchAlerts
            is TlsFatalAlert -> error.alertDescription in keyMismatchAlerts
            else -> false
        }

        /**
         * Turn whatever the link caught into a verdict.
         *
         * Split on [tcpUp]: connect-layer failures name a network problem,
         * handshake failures name a TLS problem. A `TlsFatalAlertReceived`
         * carries the alert the peer sent; a `TlsFatalAlert` is this side
         * aborting and is worded as such.
         */
        fun diagnose(error: Throwable, tcpUp: Boolean, timedOut: Boolean, deadlineSeconds: Double): LinkFailure {
            val detail = Sockets.describe(error)
            if (!tcpUp) {
                // When our own deadline expired, the exception surfaced may not be
                // a SocketTimeoutException; report it as a connect timeout anyway.
                return when {
                    // Refusal is checked before the timeout, so a refused connect is reported as
                    // Refused even when the deadline also ran out.
                    Sockets.isRefused(error) -> Refused(detail)
                    timedOut && error !is SocketTimeoutException -> Unreachable("connect timed out")
                    else -> Unreachable(detail)
                }
            }
            return when {
                // Once TCP is up, a timeout wins over any alert. Locale.ROOT keeps a dot
                // separator, so 2.5 prints as "2.5" even where the device locale writes "2,5".
                timedOut || error is SocketTimeoutException ->
                    HandshakeFailed("no handshake within ${"%.1f".format(Locale.ROOT, deadlineSeconds)} s")

                error is TlsFatalAlertReceived ->
                    HandshakeFailed("the peer sent ${LinkTls.alertName(error.alertDescription)}")

                error is TlsFatalAlert ->
                    // We aborted: the alert was raised on this side, not sent by
                    // the peer.
                    HandshakeFailed("refused here: ${LinkTls.alertName(error.alertDescription)}")

                // A missing network after the connect is still worded as unreachable, not as a TLS
                // problem.
                Sockets.isMissingNetwork(error) -> Unreachable(detail)

                // No TLS alert at all; only the lower-layer reason is known.
                else -> HandshakeFailed(detail)
            }
        }
    }
}
