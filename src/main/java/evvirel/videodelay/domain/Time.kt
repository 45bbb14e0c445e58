/*
 * Wraps monotonic nanosecond readings and spans in inline value classes, so points in time,
 * lengths of time and raw Longs can't be mixed up. LinkTimeouts fixes the handshake limit and the
 * heartbeat pacing in those spans.
 */
package evvirel.videodelay.domain

/** A reading of a monotonic clock, in nanoseconds. */
@JvmInline
value class Ticks(val value: Long) {
    /**
     * Only meaningful between two readings of the same clock.
     */
    operator fun minus(earlier: Ticks) = TickSpan(value - earlier.value)
}

/** A length of time, in nanoseconds. */
@JvmInline
value class TickSpan(val nanoseconds: Long) : Comparable<TickSpan> {
    val seconds: Double get() = nanoseconds / 1_000_000_000.0

    override fun compareTo(other: TickSpan) = nanoseconds.compareTo(other.nanoseconds)

    companion object {
        // The conversion truncates toward zero, so 1.5 gives 1_500_000_000 and 1e-10 gives 0.
        fun seconds(seconds: Double) = TickSpan((seconds * 1_000_000_000).toLong())
    }
}

/** How long the link waits for each step before it gives up. */
object LinkTimeouts {
    /** The TCP connect and the TLS handshake together. */
    val handshake = TickSpan.seconds(5.0)

    /** How often the sensor sends a HEARTBEAT. */
    val heartbeatInterval = TickSpan.seconds(1.0)

    /** How long the sensor waits to hear anything from the console before it drops the link. */
    val heartbeatDeadline = TickSpan.seconds(5.0)
}
