package com.dorvavik.florobeat.playback

import androidx.media3.common.audio.AudioProcessor.AudioFormat

/**
 * Spatial effect for stereo: widens the image (side raised against mid) and adds an early
 * reflection of the opposite channel, which moves the sound out of the head on headphones. Other
 * channel layouts pass through.
 */
internal class SpatialAudioProcessor : PcmEffectProcessor() {
    @Volatile var enabled = false

    private var delayLeft = FloatArray(0)
    private var delayRight = FloatArray(0)
    private var cursor = 0
    private var wasEnabled = false

    override fun accepts(format: AudioFormat) = format.channelCount == 2

    override fun onFlush() {
        val length = (inputAudioFormat.sampleRate * REFLECTION_DELAY_S).toInt().coerceAtLeast(1)
        delayLeft = FloatArray(length)
        delayRight = FloatArray(length)
        cursor = 0
    }

    override fun beginBuffer(): Boolean {
        val on = enabled
        // Turning on again must not replay reflections left from before it was turned off.
        if (on && !wasEnabled) {
            delayLeft.fill(0f)
            delayRight.fill(0f)
        }
        wasEnabled = on
        return on
    }

    override fun processFrame(frame: FloatArray) {
        val l = frame[0]
        val r = frame[1]
        val mid = (l + r) * 0.5f
        val side = (l - r) * 0.5f * WIDTH
        val reflectedFromRight = delayRight[cursor]
        val reflectedFromLeft = delayLeft[cursor]
        delayLeft[cursor] = l
        delayRight[cursor] = r
        cursor = (cursor + 1) % delayLeft.size
        // Scaled down so that widening plus reflection does not clip a full-scale signal.
        frame[0] = (mid + side + REFLECTION * reflectedFromRight) * OUTPUT_GAIN
        frame[1] = (mid - side + REFLECTION * reflectedFromLeft) * OUTPUT_GAIN
    }

    private companion object {
        const val WIDTH = 1.6f
        const val REFLECTION = 0.3f
        const val REFLECTION_DELAY_S = 0.012f
        const val OUTPUT_GAIN = 0.7f
    }
}
