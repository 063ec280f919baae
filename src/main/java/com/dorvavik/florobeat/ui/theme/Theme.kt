/*
 * Defines two fixed Material 3 colour schemes built from the app's Floro colours, and
 * FloroBeatTheme, which picks one by its dark flag (the system setting by default). The same flag
 * is published through LocalAppDark, so isAppDarkTheme can report the active scheme to code that
 * draws its own surfaces, such as rememberArtworkPalette.
 */
package com.dorvavik.florobeat.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

private val DarkColors = darkColorScheme(
    primary = FloroMint,
    onPrimary = FloroObsidian,
    primaryContainer = FloroDeepTeal,
    onPrimaryContainer = FloroMintLight,
    secondary = FloroMintDark,
    background = FloroDarkBg,
    onBackground = FloroTextPrimary,
    surface = FloroDarkSurface,
    onSurface = FloroTextPrimary,
    surfaceVariant = FloroDarkSurfaceVariant,
    onSurfaceVariant = FloroTextSecondary,
    outline = FloroDarkCardBorderMint,
    outlineVariant = FloroDividerDark,
    error = FloroError,
)

private val LightColors = lightColorScheme(
    primary = FloroDeepTeal,
    onPrimary = FloroMint,
    primaryContainer = FloroMintLight,
    onPrimaryContainer = FloroDeepTeal,
    secondary = FloroLightTextSecondary,
    background = FloroLightBg,
    onBackground = FloroLightTextPrimary,
    surface = FloroLightSurface,
    onSurface = FloroLightTextPrimary,
    surfaceVariant = FloroLightSurfaceVariant,
    onSurfaceVariant = FloroLightTextSecondary,
    outline = FloroLightCardBorder,
    outlineVariant = FloroDividerLight,
    error = FloroError,
)

/**
 * Defaults to true, so isAppDarkTheme reports dark anywhere outside FloroBeatTheme.
 */
private val LocalAppDark = staticCompositionLocalOf { true }

/** Dark cards and their hairline border, for sections that draw their own card on a dark page. */
val floroDarkCard = FloroDarkCard
val floroDarkCardBorder = FloroDarkCardBorder

/** Whether [FloroBeatTheme] picked its dark scheme, for screens that draw their own surfaces. */
@Composable
fun isAppDarkTheme(): Boolean = LocalAppDark.current

@Composable
fun FloroBeatTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Providing the flag around MaterialTheme keeps it and the chosen scheme in step for all
    // content. Because this is a static local, a change recomposes everything below it, not only
    // its readers.
    CompositionLocalProvider(LocalAppDark provides dark) {
        MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
    }
}
