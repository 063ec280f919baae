package com.dorvavik.florobeat.playback

import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.dorvavik.florobeat.data.settings.OutputPcmMode

/** Where the audio goes and in which sample format. */
internal object AudioOutputPolicy {
    private val USB_TYPES = setOf(
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
    )

    /**
     * The output to ask the player for: a connected USB DAC when [preferUsbDac] is on, otherwise
     * null, which leaves routing to the system (the last connected output wins).
     */
    fun preferredOutput(audioManager: AudioManager, preferUsbDac: Boolean): AudioDeviceInfo? {
        if (!preferUsbDac) return null
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.type in USB_TYPES }
    }

    /** Float output keeps hi-res and processed audio from being truncated to 16 bits. */
    fun floatOutput(mode: OutputPcmMode): Boolean = mode == OutputPcmMode.FLOAT

    /**
     * Legacy OMX components predate the float PCM request (Codec2 came with it) and are the ones
     * seen to mishandle it for FLAC; the Codec2 decoders honour it.
     */
    fun isUnsafeFloatFlacDecoder(name: String): Boolean = name.startsWith("OMX.", ignoreCase = true)
}
