package com.dorvavik.florobeat.data.listentogether

/**
 * This device's estimate of the party server's clock, from ping/pong round trips, so that a
 * position reported at one server time can be carried forward on another device.
 */
object ServerClock {
    @Volatile private var offsetMs = 0L
    @Volatile private var bestRoundTripMs = Long.MAX_VALUE

    // Wall time, so that before the first pong the estimate is the device's own (NTP-set) clock.
    fun localNowMs(): Long = System.currentTimeMillis()

    fun serverNowMs(): Long = localNowMs() + offsetMs

    /** A pong for a ping sent at local time [sentMs], which the server answered at [serverMs]. */
    fun onPong(sentMs: Long, serverMs: Long) {
        val roundTrip = localNowMs() - sentMs
        // The shortest round trip waited least in queues, so its midpoint is the best estimate.
        if (roundTrip < 0 || roundTrip > bestRoundTripMs) return
        bestRoundTripMs = roundTrip
        offsetMs = serverMs - (sentMs + roundTrip / 2)
    }

    /** Forgets the best round trip, so a new connection's path is measured afresh. */
    fun reset() {
        bestRoundTripMs = Long.MAX_VALUE
    }
}
