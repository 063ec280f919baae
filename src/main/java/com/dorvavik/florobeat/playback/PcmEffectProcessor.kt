package com.dorvavik.florobeat.playback

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Base of the app's effects: 16-bit or float PCM in, the same format out, worked on one frame of
 * float samples at a time. Other encodings (passthrough, high-res int) leave the effect inactive,
 * so the sink hands them on untouched instead of failing.
 */
@OptIn(UnstableApi::class)
internal abstract class PcmEffectProcessor : BaseAudioProcessor() {
    private var frame = FloatArray(0)

    /** Whether this effect works on [format], already known to be 16-bit or float PCM. */
    protected open fun accepts(format: AudioFormat): Boolean = true

    /**
     * Called on the playback thread before each buffer, where settings changed by other threads
     * are picked up. False passes the buffer on bit for bit.
     */
    protected abstract fun beginBuffer(): Boolean

    /** Changes one frame (one sample per channel, nominally in [-1, 1]) in place. */
    protected abstract fun processFrame(frame: FloatArray)

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        val pcm = inputAudioFormat.encoding == C.ENCODING_PCM_16BIT ||
            inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
        return if (pcm && accepts(inputAudioFormat)) inputAudioFormat else AudioFormat.NOT_SET
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val size = inputBuffer.remaining()
        if (size == 0) return
        val output = replaceOutputBuffer(size)
        if (!beginBuffer()) {
            output.put(inputBuffer).flip()
            return
        }
        val channels = inputAudioFormat.channelCount
        val float = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
        if (frame.size != channels) frame = FloatArray(channels)
        while (inputBuffer.remaining() >= inputAudioFormat.bytesPerFrame) {
            for (c in 0 until channels) {
                frame[c] = if (float) inputBuffer.getFloat() else inputBuffer.getShort() / 32768f
            }
            processFrame(frame)
            for (c in 0 until channels) {
                if (float) {
                    output.putFloat(frame[c])
                } else {
                    // Gains above 0 dB can push past full scale; 16-bit has no headroom, so clip.
                    output.putShort((frame[c] * 32768f).roundToInt().coerceIn(-32768, 32767).toShort())
                }
            }
        }
        output.flip()
    }
}

/**
 * One second-order filter section (audio EQ cookbook formulas), run per channel in transposed
 * direct form II. State is kept in doubles: low bands at 48 kHz put the poles so close to the unit
 * circle that float state adds audible noise.
 */
internal class Biquad(channels: Int) {
    private var b0 = 1.0
    private var b1 = 0.0
    private var b2 = 0.0
    private var a1 = 0.0
    private var a2 = 0.0
    private val z1 = DoubleArray(channels)
    private val z2 = DoubleArray(channels)

    /** Boost or cut of [gainDb] around [frequency], [q] wide. */
    fun peaking(sampleRate: Int, frequency: Float, q: Float, gainDb: Float) {
        val a = 10.0.pow(gainDb / 40.0)
        val w = 2 * PI * frequency / sampleRate
        val alpha = sin(w) / (2 * q)
        set(1 + alpha * a, -2 * cos(w), 1 - alpha * a, 1 + alpha / a, -2 * cos(w), 1 - alpha / a)
    }

    /** Removes what lies below [frequency]. */
    fun highPass(sampleRate: Int, frequency: Float, q: Float) {
        val w = 2 * PI * frequency / sampleRate
        val alpha = sin(w) / (2 * q)
        val c = cos(w)
        set((1 + c) / 2, -(1 + c), (1 + c) / 2, 1 + alpha, -2 * c, 1 - alpha)
    }

    private fun set(nb0: Double, nb1: Double, nb2: Double, a0: Double, na1: Double, na2: Double) {
        b0 = nb0 / a0
        b1 = nb1 / a0
        b2 = nb2 / a0
        a1 = na1 / a0
        a2 = na2 / a0
    }

    fun process(channel: Int, x: Float): Float {
        val y = b0 * x + z1[channel]
        z1[channel] = b1 * x - a1 * y + z2[channel]
        z2[channel] = b2 * x - a2 * y
        return y.toFloat()
    }

    fun clear() {
        z1.fill(0.0)
        z2.fill(0.0)
    }
}
