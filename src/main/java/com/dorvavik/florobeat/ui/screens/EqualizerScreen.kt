/*
 * Draws the equalizer from AppSettings flows and sends every change back through AppSettings
 * setters. Each control collects its value and draws it on a Canvas through along, which maps a
 * value in [-1, 1] to a pixel position with both ends kept clear of the knob or puck. Each control
 * then hands touches to a gesture function together with a setter. The band faders and the balance
 * reuse one track drawing whose fill runs from the centre to the knob, and snapGain and stepAt
 * turn raw values into half-dB gains and whole tone steps.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.playback.EqualizerProcessor
import com.dorvavik.florobeat.ui.haptics.Haptics
import com.dorvavik.florobeat.ui.haptics.rememberHaptics
import kotlin.math.roundToInt

/** Radius of the band fader and balance knobs; their centres stay this far inside the track. */
val KNOB_RADIUS = 11.dp

/** Radius of the tone pad's puck, kept inside the pad the same way. */
val PUCK_RADIUS = 16.dp

/**
 * The fader range and the tone grid follow EqualizerProcessor's limits, and both values are passed
 * to the gestures, so drawing, touch and processing use one scale.
 */
private val MAX_GAIN = EqualizerProcessor.MAX_GAIN_DB
private val TONE_STEPS = EqualizerProcessor.TONE_STEPS

/** A fader gain on half-dB steps inside [-range, range]; a quarter dB either side of 0 is flat. */
fun snapGain(value: Float, range: Float): Float = ((value * 2f).roundToInt() / 2f).coerceIn(-range, range)

/**
 * The tone pad step under [position] on each axis, in [-steps, steps]: x grows to the right and y
 * upwards. [puckRadius] is trimmed from each edge, as the puck's centre cannot go nearer.
 */
fun stepAt(position: Offset, size: Size, puckRadius: Float, steps: Int): Pair<Int, Int> {
    // Maps one axis to a step: the usable span is the length less the puck's diameter, and the
    // result runs from -steps at the near edge to +steps at the far edge.
    fun step(at: Float, length: Float): Int {
        // Held at 1 px or more, so a pad no larger than the puck never divides by zero or by a
        // negative span.
        val span = (length - puckRadius * 2).coerceAtLeast(1f)
        // Example with steps = 3, length 332 and puckRadius 16: span is 300, at = 16 gives -3, at
        // = 166 gives 0 and at = 316 gives 3; the fraction is clamped, so touches past an edge
        // still give the end step.
        return ((((at - puckRadius) / span).coerceIn(0f, 1f) * 2f - 1f) * steps).roundToInt()
    }
    // y is negated because screen y grows downwards, so the top edge gives +steps, as the pad
    // draws it.
    return step(position.x, size.width) to -step(position.y, size.height)
}

// Where a value in [-1, 1] sits along a track of [length] whose ends keep [inset] clear.
private fun along(value: Float, length: Float, inset: Float) = inset + (value + 1f) / 2f * (length - inset * 2)

/** The equalizer: band faders, the tone pad (tilt and contour), balance, and playback speed. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EqualizerScreen(contentPadding: PaddingValues) {
    // Each of these three recomposes the screen when its setting changes.
    val bands by AppSettings.equalizerBands.collectAsState()
    val balance by AppSettings.equalizerBalance.collectAsState()
    val speed by AppSettings.playbackSpeed.collectAsState()
    // One haptics instance is handed to every control.
    val haptics = rememberHaptics()
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.equalizer), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Reset goes only through AppSettings; the controls redraw from the collected flows
            // above.
            TextButton(onClick = AppSettings::resetEqualizer) { Text(stringResource(R.string.equalizer_reset)) }
        }
        SectionTitle(stringResource(R.string.equalizer_bands))
        Row(Modifier.fillMaxWidth().height(200.dp)) {
            // One fader per gain; the same index reads BAND_FREQUENCIES, so that array needs at
            // least as many entries as there are bands.
            bands.forEachIndexed { index, gain ->
                val hz = EqualizerProcessor.BAND_FREQUENCIES[index].toInt()
                // Frequencies of 1000 Hz and up are shown in whole kHz by integer division, e.g.
                // 4000 gives "4k" while 250 stays "250".
                BandFader(gain, if (hz >= 1000) "${hz / 1000}k" else "$hz", haptics, Modifier.weight(1f)) {
                    // The fader reports only its new gain; the band index is added here.
                    AppSettings.setEqualizerBand(index, it)
                }
            }
        }
        SectionTitle(stringResource(R.string.equalizer_tone))
        TonePad(haptics)
        SectionTitle(stringResource(R.string.equalizer_balance))
        BalanceControl(balance, haptics)
        Row {
            Text(stringResource(R.string.equalizer_balance_left), style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.weight(1f))
            Text(stringResource(R.string.equalizer_balance_right), style = MaterialTheme.typography.labelSmall)
        }
        // Speed is shown with two decimals, e.g. 1.25 gives "1.25×".
        SectionTitle("${stringResource(R.string.playback_speed)} ${"%.2f".format(speed)}×")
        // Quarter steps from half to double speed; the step ticks are not drawn.
        Slider(
            value = speed,
            onValueChange = AppSettings::setPlaybackSpeed,
            valueRange = 0.5f..2f,
            steps = 5,
            track = { SliderDefaults.Track(sliderState = it, drawTick = NoSliderTicks) },
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

// A vertical track with the fill from 0 dB to the knob.
private fun DrawScope.track(from: Offset, to: Offset, knob: Offset, colors: Pair<androidx.compose.ui.graphics.Color, androidx.compose.ui.graphics.Color>, zero: Offset) {
    // Track and fill share one stroke width; the knob is drawn last so it sits on top of both.
    val width = 4.dp.toPx()
    // The bare track first, in the second colour, end to end.
    drawLine(colors.second, from, to, width, StrokeCap.Round)
    // Then the fill in the first colour from the zero point to the knob, so it grows up or down,
    // or left or right, with the sign of the value.
    drawLine(colors.first, zero, knob, width, StrokeCap.Round)
    drawCircle(colors.first, KNOB_RADIUS.toPx(), knob)
}

@Composable
private fun BandFader(gain: Float, label: String, haptics: Haptics, modifier: Modifier, onChange: (Float) -> Unit) {
    // The gesture is keyed only on onChange, so it reads the gain through this state instead of
    // restarting each time the gain changes.
    val latest = rememberUpdatedState(gain)
    // First is the fill and knob colour, second the bare track.
    val colors = MaterialTheme.colorScheme.primary to MaterialTheme.colorScheme.outlineVariant
    Column(modifier.fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(
            Modifier.weight(1f).fillMaxWidth().pointerInput(onChange) {
                // A new gesture starts on every press, with the latest gain, the gain range and
                // the setter.
                awaitEachGesture { bandFaderGesture(latest, MAX_GAIN, haptics, onChange) }
            },
        ) {
            // Using the knob radius as inset keeps the whole knob inside the canvas at ±MAX_GAIN.
            val inset = KNOB_RADIUS.toPx()
            val x = size.width / 2
            // Top is +range, as in the gesture.
            val y = along(-gain / MAX_GAIN, size.height, inset)
            // Zero sits at half the height, where along also puts a 0 dB gain; at gain = MAX_GAIN
            // the knob is at y = inset, the top.
            track(Offset(x, inset), Offset(x, size.height - inset), Offset(x, y), colors, Offset(x, size.height / 2))
        }
        Text(label, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun TonePad(haptics: Haptics) {
    // Kept as State objects rather than delegated values, so the gesture, keyed on Unit and never
    // restarted, reads .value at each move.
    val tilt = AppSettings.equalizerTilt.collectAsState()
    val contour = AppSettings.equalizerContour.collectAsState()
    val dot = MaterialTheme.colorScheme.outline
    val puck = MaterialTheme.colorScheme.primary
    Canvas(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1.6f)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .pointerInput(Unit) {
                // The gesture gets both State objects and the tone setter, so it sees the puck's
                // current step without the pointer input being rebuilt.
                awaitEachGesture { tonePadGesture(tilt, contour, TONE_STEPS, haptics, AppSettings::setEqualizerTone) }
            },
    ) {
        val inset = PUCK_RADIUS.toPx()
        // Maps a (tilt, contour) step pair to pixels; y is negated so a positive contour is drawn
        // upwards, as stepAt reads it.
        fun at(x: Int, y: Int) = Offset(
            along(x / TONE_STEPS.toFloat(), size.width, inset),
            along(-y / TONE_STEPS.toFloat(), size.height, inset),
        )
        // A grid of (2 × TONE_STEPS + 1)² dots, e.g. 49 for 3 steps, with the two centre lines
        // drawn larger.
        for (x in -TONE_STEPS..TONE_STEPS) {
            for (y in -TONE_STEPS..TONE_STEPS) drawCircle(dot, if (x == 0 || y == 0) 2.dp.toPx() else 1.dp.toPx(), at(x, y))
        }
        // The puck's radius equals the inset, so at an end step it just touches the pad's edge.
        drawCircle(puck, inset, at(tilt.value, contour.value))
    }
    Row {
        // Tilt and contour are shown as whole steps.
        Text("${stringResource(R.string.equalizer_tilt)} ${tilt.value}", style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.weight(1f))
        Text("${stringResource(R.string.equalizer_contour)} ${contour.value}", style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun BalanceControl(balance: Float, haptics: Haptics) {
    // Same pattern as the fader: the gesture is keyed on Unit and reads the balance through this
    // state.
    val latest = rememberUpdatedState(balance)
    val colors = MaterialTheme.colorScheme.primary to MaterialTheme.colorScheme.outlineVariant
    Canvas(
        Modifier.fillMaxWidth().height(KNOB_RADIUS * 2 + 8.dp).pointerInput(Unit) {
            awaitEachGesture { balanceControlGesture(latest, haptics, AppSettings::setEqualizerBalance) }
        },
    ) {
        val inset = KNOB_RADIUS.toPx()
        val y = size.height / 2
        // Balance is drawn as a value in [-1, 1]: -1 puts the knob one radius in from the left
        // edge and 0 at the centre, where the fill starts.
        val knob = Offset(along(balance, size.width, inset), y)
        track(Offset(inset, y), Offset(size.width - inset, y), knob, colors, Offset(size.width / 2, y))
    }
}
