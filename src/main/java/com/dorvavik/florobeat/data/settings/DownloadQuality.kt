package com.dorvavik.florobeat.data.settings

/**
 * What a download asks for. [maxKbps] caps the lossy stream's bitrate; [keepsLossless] lets a
 * lossless copy (from a source that has one, or already on disk) win over the capped stream.
 */
enum class DownloadQuality(val maxKbps: Int, val keepsLossless: Boolean, val label: String) {
    LOW(64, false, "Low (64 kbps)"),
    NORMAL(128, false, "Normal (128 kbps)"),
    HIGH(256, false, "High (256 kbps)"),
    // No cap: when no lossless copy is found the best lossy stream is taken.
    LOSSLESS(Int.MAX_VALUE, true, "Lossless"),
}
