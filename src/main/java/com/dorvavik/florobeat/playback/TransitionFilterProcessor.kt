package com.dorvavik.florobeat.playback

import kotlin.math.pow

/**
 * High-pass sweep for a smart fade, so the basses of two tracks do not pile up while they overlap:
 * the outgoing track loses its lows as the fade goes on, the incoming one gets them back. With no
 * transition running the audio passes through untouched.
 */
internal class TransitionFilterProcessor : PcmEffectProcessor() {
    // Progress in [0, 1] of the running transition, or null when none runs.
    @Volatile private var progress: Float? = null
    @Volatile private var outgoing = false

    private var filter = Biquad(0)
    private var filtering = false

    /** Sets where the transition stands; null ends it. [outgoing]: this player's track is fading out. */
    fun setTransition(progress: Float?, outgoing: Boolean) {
        this.outgoing = outgoing
        this.progress = progress?.coerceIn(0f, 1f)
    }

    override fun onFlush() {
        filter = Biquad(inputAudioFormat.channelCount)
    }

    override fun beginBuffer(): Boolean {
        val at = progress
        if (at == null) {
            // The next transition starts from silence in the filter, not from this one's tail.
            if (filtering) filter.clear()
            filtering = false
            return false
        }
        val amount = if (outgoing) at else 1f - at
        val cutoff = MIN_CUTOFF_HZ * (MAX_CUTOFF_HZ / MIN_CUTOFF_HZ).pow(amount)
        filter.highPass(inputAudioFormat.sampleRate, cutoff, 0.707f)
        filtering = true
        return true
    }

    override fun processFrame(frame: FloatArray) {
        for (c in frame.indices) frame[c] = filter.process(c, frame[c])
    }

    private companion object {
        // From below hearing to above the bass line, on a log scale as pitch is heard.
        const val MIN_CUTOFF_HZ = 20f
        const val MAX_CUTOFF_HZ = 400f
    }
}
