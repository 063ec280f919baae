/*
 * Builds ExoPlayer renderers whose audio sink runs the spatial, equalizer and transition
 * processors in that order, then silence skipping, then Sonic. Float output follows the service's
 * configured flag, which is read once at construction and passed back into buildAudioSink by the
 * base factory. With float on, a custom codec selector puts FLAC software decoders first and drops
 * flagged ones; other formats are unchanged. The silence skipper keeps library defaults except its
 * first argument, 1_000_000L microseconds, which is one second.
 */
package com.dorvavik.florobeat.playback

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.SilenceSkippingAudioProcessor
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/** Renderers factory with optional float output and a custom audio processor chain. */
@OptIn(UnstableApi::class)
internal class SilenceSkippingRenderersFactory(
    service: PlaybackService,
    private val spatialProcessor: SpatialAudioProcessor,
    private val equalizerProcessor: EqualizerProcessor,
    private val transitionProcessor: TransitionFilterProcessor,
) : DefaultRenderersFactory(service) {
    init {
        // The flag is read only here, so a later change to the setting does not affect a factory
        // that is already built.
        setEnableAudioFloatOutput(service.configuredFloatOutput)
        // Without float output no selector is set, so the base factory's default selection applies
        // to every format.
        if (service.configuredFloatOutput) {
            // With float output, FLAC prefers software decoders and drops the ones flagged as unsafe.
            setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                val decoders =
                    (if (mimeType == MimeTypes.AUDIO_FLAC) {
                        // For FLAC, software decoders are listed first.
                        MediaCodecSelector.PREFER_SOFTWARE
                    } else {
                        MediaCodecSelector.DEFAULT
                    }).getDecoderInfos(
                        mimeType,
                        requiresSecureDecoder,
                        requiresTunnelingDecoder,
                    )
                // The unsafe check runs on the list already chosen. If every FLAC decoder is
                // flagged, an empty list is returned and FLAC has no decoder.
                if (mimeType == MimeTypes.AUDIO_FLAC) {
                    decoders.filterNot { AudioOutputPolicy.isUnsafeFloatFlacDecoder(it.name) }
                } else {
                    // Lists for formats other than FLAC pass through unfiltered.
                    decoders
                }
            }
        }
    }

    /** Builds the sink with the spatial, equalizer and transition processors, silence skipping and Sonic. */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink = DefaultAudioSink
        .Builder(context)
        .setEnableFloatOutput(enableFloatOutput)
        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
        .setAudioProcessorChain(
            DefaultAudioSink.DefaultAudioProcessorChain(
                arrayOf(spatialProcessor, equalizerProcessor, transitionProcessor),
                SilenceSkippingAudioProcessor(
                    1_000_000L,
                    SilenceSkippingAudioProcessor.DEFAULT_SILENCE_RETENTION_RATIO,
                    SilenceSkippingAudioProcessor.DEFAULT_MAX_SILENCE_TO_KEEP_DURATION_US,
                    SilenceSkippingAudioProcessor.DEFAULT_MIN_VOLUME_TO_KEEP_PERCENTAGE,
                    SilenceSkippingAudioProcessor.DEFAULT_SILENCE_THRESHOLD_LEVEL,
                ),
                SonicAudioProcessor(),
            ),
        ).build()
}
