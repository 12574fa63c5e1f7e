/*
 * Builds a fixed dark Material 3 color scheme from the Vex palette, mapping red to primary and
 * graphite shades to surfaces. MyApplicationTheme applies that scheme, together with Typography,
 * to its content.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not listed here keep the defaults from darkColorScheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = VexRed,
    onPrimary = VexWhite,
    secondary = VexPanel,
    onSecondary = VexSilver,
    background = VexBlack,
    onBackground = VexSilver,
    surface = VexGraphiteDark,
    onSurface = VexWhite,
    outline = VexLine
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
