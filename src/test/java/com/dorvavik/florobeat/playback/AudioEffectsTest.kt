/*
 * Feeds generated PCM through the playback effect processors and compares per-channel RMS levels
 * to check equalizer bands, balance, the transition filter and the spatial effect. tone builds one
 * second of interleaved stereo samples. The run extension configures a processor for 48 kHz 16-bit
 * stereo, flushes it, pushes the input in 4096-byte slices and drains getOutput after each slice,
 * so output is collected in order. level measures one channel over the second half only.
 */
package com.dorvavik.florobeat.playback

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

// Robolectric for the Android classes that media3-common links against.
@RunWith(RobolectricTestRunner::class)
class AudioEffectsTest {
    private val rate = 48_000

    // One second of a stereo sine at half scale, 16-bit interleaved.
    private fun tone(hz: Double) = ShortArray(rate * 2) { i -> (sin(2 * PI * hz * (i / 2) / rate) * 16_000).toInt().toShort() }

    private fun PcmEffectProcessor.run(input: ShortArray): ShortArray {
        configure(AudioFormat(rate, 2, C.ENCODING_PCM_16BIT))
        // flush follows configure so that the new format takes effect and the filter state starts
        // empty.
        flush()
        val buffer = ByteBuffer.allocateDirect(input.size * 2).order(ByteOrder.nativeOrder())
        input.forEach { buffer.putShort(it) }
        buffer.flip()
        val out = ShortArray(input.size)
        var n = 0
        // Fed in slices, as the sink does, so state must carry across buffers.
        while (buffer.hasRemaining()) {
            // duplicate shares the data but has its own position and limit. queueInput advances
            // the slice's position, and copying it back below moves the outer loop past what was
            // consumed.
            val slice = buffer.duplicate().order(ByteOrder.nativeOrder())
            // 4096 bytes are 2048 samples, or 1024 stereo frames, per slice.
            slice.limit(minOf(buffer.position() + 4096, buffer.limit()))
            queueInput(slice)
            buffer.position(slice.position())
            val output = getOutput()
            while (output.hasRemaining()) out[n++] = output.getShort()
        }
        return out
    }

    // RMS of one channel over the second half, past the filters' settling.
    private fun ShortArray.level(channel: Int): Double {
        // Starting at size / 2, which is even, and stepping by 2 stays on frame boundaries. For 96
        // 000 shorts, that reads 24 000 samples of the chosen channel, where 0 is left and 1 is
        // right.
        val samples = (size / 2 until size step 2).map { this[it + channel].toDouble() }
        return sqrt(samples.sumOf { it * it } / samples.size)
    }

    @Test
    fun bandGainRaisesAndLowersItsBand() {
        val input = tone(1000.0)
        // Finds the band at 1000 Hz. The gain arrays below have 10 entries, one per band.
        val band = EqualizerProcessor.BAND_FREQUENCIES.toList().indexOf(1000f)
        fun levelWith(gain: Float) = EqualizerProcessor().apply {
            update(FloatArray(10).also { it[band] = gain }, 0f)
        }.run(input).level(0)
        val flat = input.level(0)
        // +6 dB is close to doubling the amplitude and -6 dB close to halving it. The bounds of
        // 1.8 and 0.55 leave room for the filter's shape.
        assertTrue(levelWith(6f) > flat * 1.8)
        assertTrue(levelWith(-6f) < flat * 0.55)
        // A band far away leaves the tone nearly as it was.
        val far = EqualizerProcessor().apply { update(FloatArray(10).also { it[0] = 12f }, 0f) }.run(input).level(0)
        assertTrue(far in flat * 0.95..flat * 1.05)
    }

    @Test
    fun balanceMovesLevelBetweenChannels() {
        val input = tone(440.0)
        // A balance of 0.5 toward the right must bring the left below 0.6 of its input level while
        // keeping the right at 0.99 or more. A balance of -1 must leave the right nearly silent,
        // under 1.0 RMS.
        val right = EqualizerProcessor().apply { update(FloatArray(10), 0.5f) }.run(input)
        assertTrue(right.level(0) < input.level(0) * 0.6)
        assertTrue(right.level(1) > input.level(1) * 0.99)
        val left = EqualizerProcessor().apply { update(FloatArray(10), -1f) }.run(input)
        assertTrue(left.level(1) < 1.0)
    }

    @Test
    fun transitionFilterWorksOnlyDuringTransition() {
        val input = tone(60.0)
        val filter = TransitionFilterProcessor()
        // With no transition set, the output must equal the input sample for sample.
        assertArrayEquals(input, filter.run(input))
        filter.setTransition(0.8f, outgoing = true)
        // An outgoing transition at 0.8 must bring the 60 Hz tone below 30% of its level. Setting
        // null turns the filter back off.
        assertTrue(filter.run(input).level(0) < input.level(0) * 0.3)
        filter.setTransition(null, outgoing = true)
        assertArrayEquals(input, filter.run(input))
    }

    @Test
    fun spatialEffectChangesStereoOnlyWhenOn() {
        // Different tones per side, so widening shows.
        val input = tone(440.0).also { s -> for (i in 1 until s.size step 2) s[i] = (s[i] / 4).toShort() }
        val spatial = SpatialAudioProcessor()
        assertArrayEquals(input, spatial.run(input))
        spatial.enabled = true
        val wide = spatial.run(input)
        assertFalse(wide.contentEquals(input))
        // Widening must lower the ratio of right level to left level below the input's 0.25.
        assertTrue(wide.level(1) / wide.level(0) < input.level(1) / input.level(0))
    }
}
