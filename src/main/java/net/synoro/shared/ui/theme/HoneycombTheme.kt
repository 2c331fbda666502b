/*
 * Applies a fixed light honey colour scheme to Material 3 content. The roles listed here replace
 * the lightColorScheme defaults, and every other role keeps its default.
 */
package net.synoro.shared.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Background and surface share one cream colour, and all the "on" colours share one dark brown, so
 * text looks the same on either.
 */
private val HoneyColors = lightColorScheme(
    primary = Color(0xFFB87400),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD98A),
    onPrimaryContainer = Color(0xFF2B1A00),
    background = Color(0xFFFFF8EC),
    onBackground = Color(0xFF2B1A00),
    surface = Color(0xFFFFF8EC),
    onSurface = Color(0xFF2B1A00),
)

@Composable
fun HoneycombTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = HoneyColors, content = content)
}
