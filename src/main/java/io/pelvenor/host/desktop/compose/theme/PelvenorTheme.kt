/*
 * Defines the kiosk palette as fixed opaque ARGB colours, with full alpha in the leading FF. It
 * wraps content in a Material 3 dark theme built from them. A Surface inside paints the background
 * and sets the default text colour for everything within.
 */
package io.pelvenor.host.desktop.compose.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The kiosk's colours. Text is near-white on near-black for high contrast; the focus colour is a
 * saturated blue so a focused field stands out from the grey border of an unfocused one.
 */
object PelvenorColors {
    val bg: Color = Color(0xFF101418)
    val surface: Color = Color(0xFF1B2129)
    val text: Color = Color(0xFFECEFF4)
    val focus: Color = Color(0xFF4DA3FF)
    val actionSecondaryBorder: Color = Color(0xFF5B6675)
}

/**
 * The one Material 3 theme of every kiosk window: a dark scheme built from [PelvenorColors], on a
 * [PelvenorColors.bg] surface so that a window's own light background never shows behind its text.
 */
@Composable
fun PelvenorTheme(content: @Composable () -> Unit) {
    // Material components use primary for focused and selected accents, so the focus blue appears
    // there, with bg as the colour drawn on it. outline carries the grey border.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = PelvenorColors.focus,
            onPrimary = PelvenorColors.bg,
            background = PelvenorColors.bg,
            onBackground = PelvenorColors.text,
            surface = PelvenorColors.surface,
            onSurface = PelvenorColors.text,
            surfaceVariant = PelvenorColors.surface,
            onSurfaceVariant = PelvenorColors.text,
            outline = PelvenorColors.actionSecondaryBorder,
        ),
    ) {
        // contentColor gives any Text without its own colour the near-white text colour.
        Surface(color = PelvenorColors.bg, contentColor = PelvenorColors.text, content = content)
    }
}
