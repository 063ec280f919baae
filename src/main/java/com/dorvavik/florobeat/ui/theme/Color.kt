/*
 * Defines the app's fixed colors as top-level constants, grouped into a core palette, dark and
 * light theme sets, mood accents and semantic status colors. Each hex literal is ARGB, so the
 * leading FF makes the color fully opaque.
 */
package com.dorvavik.florobeat.ui.theme

import androidx.compose.ui.graphics.Color

// ── Core palette ───────────────────────────────────────────────────
val FloroMint         = Color(0xFFFFFFFF)
val FloroMintLight    = Color(0xFFF1F5F9)
val FloroMintDark     = Color(0xFFCBD5E1)
val FloroDeepTeal     = Color(0xFF1E293B)
val FloroObsidian     = Color(0xFF000000)


// ── Dark ───────────────────────────────────────────────────────────
val FloroDarkBg             = Color(0xFF0A0A0C)
val FloroDarkSurface        = Color(0xFF121216)
val FloroDarkSurfaceVariant = Color(0xFF18181E)
val FloroDarkCard           = Color(0xFF16161C)
/**
 * White copied at 0.08f alpha is 8% opacity, so this border takes its visible shade from whatever
 * surface lies beneath it.
 */
val FloroDarkCardBorder     = Color(0xFFFFFFFF).copy(alpha = 0.08f)
/**
 * The alpha is doubled to 0.16f, so on the same surface this border is stronger than
 * FloroDarkCardBorder.
 */
val FloroDarkCardBorderMint = Color(0xFFFFFFFF).copy(alpha = 0.16f)
val FloroDarkCardPressed    = Color(0xFF22222A)
val FloroTextPrimary        = Color(0xFFFFFFFF)
val FloroTextSecondary      = Color(0xFF94A3B8)
val FloroTextMuted          = Color(0xFF64748B)
val FloroDividerDark          = Color(0xFF202026)

// ── Light ─────────────────────────────────────────────────────────────────────
val FloroLightBg            = Color(0xFFF7F7F7)
val FloroLightSurface       = Color(0xFFFFFFFF)   // pure white cards
val FloroLightSurfaceVariant= Color(0xFFF1F1F1)   // light gray
val FloroLightCard          = Color(0xFFFFFFFF)
val FloroLightCardBorder    = Color(0xFFDCDCDC)   // light hairline border
val FloroLightTextPrimary   = Color(0xFF111111)
val FloroLightTextSecondary = Color(0xFF686868)
val FloroLightTextMuted     = Color(0xFF929292)   // muted
/**
 * Shares the value of FloroLightCardBorder but is a separate constant, so editing one leaves the
 * other unchanged.
 */
val FloroDividerLight       = Color(0xFFDCDCDC)

// Mood colors
val MoodChill    = Color(0xFF38BDF8)
val MoodRomantic = Color(0xFFF43F5E)
val MoodSad      = Color(0xFF818CF8)
val MoodParty    = Color(0xFFA855F7)
val MoodFocus    = Color(0xFF06B6D4)
val MoodSleep    = Color(0xFF6366F1)

// Semantic
val FloroSuccess = Color(0xFFFFFFFF)
val FloroError   = Color(0xFFFF5252)
val FloroWarning = Color(0xFFFFB74D)
/**
 * Has the same value as MoodChill, yet changing either one does not affect the other.
 */
val FloroInfo    = Color(0xFF38BDF8)
