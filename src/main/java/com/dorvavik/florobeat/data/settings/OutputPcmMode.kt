package com.dorvavik.florobeat.data.settings

/** Sample format of the PCM handed to the audio output. */
enum class OutputPcmMode {
    /** 16-bit integer PCM, the platform default that every output accepts. */
    PCM_16,

    /** 32-bit float PCM, which keeps hi-res and processed audio from being truncated. */
    FLOAT,
}
