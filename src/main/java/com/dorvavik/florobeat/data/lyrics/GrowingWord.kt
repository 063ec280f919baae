package com.dorvavik.florobeat.data.lyrics

/**
 * One word of a Growing lyrics line, with a precomputed, hand-shaped per-
 * character animation plan. Built entirely from [LyricWord]'s own fields
 * ([LyricWord.text]/[LyricWord.startMs]/[LyricWord.endMs]) and needs no
 * Android framework type.
 *
 * Every per-character feature is plain piecewise math over normalized
 * time [0,1] within this word's own duration, sampled straight into a
 * reusable [CharGrowth] (no per-frame allocation).
 */
class GrowingWord(val index: Int, word: LyricWord) {
  val startMs: Long = word.startMs
  val endMs: Long = word.endMs

  private val chars = word.text.length

  // Per-character constants, fixed once per word (only its length/duration
  // matter) — deliberately no random jitter so the growth is fully
  // deterministic and reproducible.
  private val scalePeak = FloatArray(chars)
  private val shiftPeak = FloatArray(chars)
  private val risePeak = FloatArray(chars)
  private val bloomPeak = FloatArray(chars)

  /** Playback clock by which every character of this word has finished its animation (see [sampleInto]). */
  val restsAtMs: Long

  init {
    // Clamped to 1 ms so a zero or reversed span cannot divide by zero below.
    val dur = (endMs - startMs).coerceAtLeast(1L).toFloat()
    // 0 at 400 ms or less, 1 at 3000 ms or more, then cubed: 1700 ms gives 0.5, so 0.125 weight.
    val shortNorm = ((dur - 400f) / 2600f).coerceIn(0f, 1f)
    val shortest = shortNorm * shortNorm * shortNorm // pow 3 curve
    val decay = decayRate(chars, dur) // decay toward the last letter
    val shortCap = minOf(1.1f, dur / 1500f) // cap the bloom to the word's own duration, too
    val lengthFactor = if (chars <= 3) 0.85f else if (chars < 6) 1.0f else 1.1f
    val basePop = if (chars <= 3) 0.05f else 0.04f
    val rateBoost = (dur / 2000f).coerceIn(0.30f, 1.0f)

    for (k in 0 until chars) {
      // A single letter gets rank 0, avoiding division by zero.
      val rank = if (chars > 1) k.toFloat() / (chars - 1) else 0f
      val weight = (1f - rank * decay) * shortest // letter 1 full, last letter smallest
      val scale = basePop + 1f + 0.08f * weight
      scalePeak[k] = scale * 0.98f
      bloomPeak[k] = (weight * 0.45f + 0.35f) * shortCap * lengthFactor
      val swell = scale - 1f
      risePeak[k] = swell / 0.1f * rateBoost
      // Outward sway: characters left of the word's middle lean left, right of it lean right.
      shiftPeak[k] = ((k + 0.5f) / chars - 0.5f) * 2f * swell * 0.7352941f * 0.98f
    }
    // The last letter starts (chars-1)*9% in and runs 150%: 5 letters over 1000 ms rest 1860 ms
    // after start. Empty text still yields 150%.
    restsAtMs = startMs + (dur * ((chars - 1).coerceAtLeast(0) * 0.09f + 1.5f)).toLong()
  }

  /**
   * Fills [into] with the animation state of character [charIndex] at [positionMs].
   * Each character starts 9% of the word's duration after the previous one and
   * runs for 1.5 times the word's duration.
   */
  fun sampleInto(charIndex: Int, positionMs: Long, into: CharGrowth) {
    val dur = (endMs - startMs).coerceAtLeast(1L).toFloat()
    val lt = positionMs - startMs
    // Clamped so times before this letter's delay, or past its run, map to the phase ends; after
    // the run it reads Settled.
    val p = ((lt - charIndex * dur * 0.09f) / (dur * 1.5f)).coerceIn(0f, 1f)

    // charIndex must be below the text length, or the arrays throw.
    val sp = scalePeak[charIndex]
    when {
      // Growing
      p < 0.25f -> {
        val e = smooth(p / 0.25f)
        into.scale = (sp - 1f) * e + 1f
        into.shift = shiftPeak[charIndex] * e
        into.rise = risePeak[charIndex] * e
        into.bloom = bloomPeak[charIndex] * e
      }
      // Held
      p < 0.30f -> {
        into.scale = sp
        into.shift = shiftPeak[charIndex]
        into.rise = risePeak[charIndex]
        into.bloom = bloomPeak[charIndex]
      }
      // Shrinking back
      p < 0.75f -> {
        val e = smooth((p - 0.30f) / 0.45f)
        into.scale = sp + (1f - sp) * e
        into.shift = shiftPeak[charIndex] * (1f - e)
        // Rise heads toward 1, the Settled value, not toward 0.
        into.rise = risePeak[charIndex] + (1f - risePeak[charIndex]) * e
        into.bloom = bloomPeak[charIndex] * (1f - e)
      }
      // Settled
      else -> {
        into.scale = 1f
        into.shift = 0f
        into.rise = 1f
        into.bloom = 0f
      }
    }
  }
}
