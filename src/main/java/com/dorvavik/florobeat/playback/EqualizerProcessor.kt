package com.dorvavik.florobeat.playback

/**
 * The app's own equalizer: a peaking filter per band of [BAND_FREQUENCIES], then the balance
 * between left and right. Settings come from [update] on any thread and take effect with the next
 * buffer.
 */
internal class EqualizerProcessor : PcmEffectProcessor() {
    @Volatile private var gains = FloatArray(BAND_FREQUENCIES.size)
    @Volatile private var balance = 0f

    // Filters are rebuilt when the gains array they were made for is replaced.
    private var builtFor: FloatArray? = null
    private var filters = emptyArray<Biquad>()
    private var left = 1f
    private var right = 1f

    /** Gain in dB of each band of [BAND_FREQUENCIES]; balance in [-1, 1], negative to the left. */
    fun update(bandGains: FloatArray, balance: Float) {
        gains = bandGains.copyOf(BAND_FREQUENCIES.size)
        this.balance = balance.coerceIn(-1f, 1f)
    }

    override fun onFlush() {
        // A new format (rate, channels) needs new coefficients and clean state.
        builtFor = null
    }

    override fun beginBuffer(): Boolean {
        val wanted = gains
        if (wanted !== builtFor) {
            val rate = inputAudioFormat.sampleRate
            val channels = inputAudioFormat.channelCount
            // Flat bands are skipped, and so are bands too close to Nyquist to be shaped.
            filters = BAND_FREQUENCIES.indices
                .filter { wanted[it] != 0f && BAND_FREQUENCIES[it] < rate * 0.45f }
                .map { Biquad(channels).apply { peaking(rate, BAND_FREQUENCIES[it], BAND_Q, wanted[it]) } }
                .toTypedArray()
            builtFor = wanted
        }
        // Balance only turns one side down, so a centred setting leaves the level as it was.
        val b = if (inputAudioFormat.channelCount == 2) balance else 0f
        left = if (b > 0f) 1f - b else 1f
        right = if (b < 0f) 1f + b else 1f
        return filters.isNotEmpty() || b != 0f
    }

    override fun processFrame(frame: FloatArray) {
        for (filter in filters) {
            for (c in frame.indices) frame[c] = filter.process(c, frame[c])
        }
        if (frame.size == 2) {
            frame[0] *= left
            frame[1] *= right
        }
    }

    companion object {
        /** Centre frequencies of the bands, an octave apart. */
        val BAND_FREQUENCIES = floatArrayOf(31f, 62f, 125f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f)

        /** Largest boost or cut of one band, in dB. */
        const val MAX_GAIN_DB = 12f

        /** Tone pad steps on each side of centre, and what one step adds at the ends of the range. */
        const val TONE_STEPS = 6
        private const val TONE_STEP_DB = 1f

        // About one octave wide, so neighbouring bands overlap without gaps.
        private const val BAND_Q = 1.41f

        /**
         * Each band's own gain plus the tone pad: tilt slopes across the bands (positive brightens),
         * contour raises lows and highs together against the mids (positive is the loudness curve).
         */
        fun combinedGains(bands: List<Float>, tilt: Int, contour: Int): FloatArray {
            val last = BAND_FREQUENCIES.size - 1
            return FloatArray(BAND_FREQUENCIES.size) { i ->
                val position = i * 2f / last - 1f
                val tone = (tilt * position + contour * position * position) * TONE_STEP_DB
                ((bands.getOrNull(i) ?: 0f) + tone).coerceIn(-MAX_GAIN_DB, MAX_GAIN_DB)
            }
        }
    }
}
