/*
 * Picks a Material colour set for dark or light mode from the fixed MyColor palette and wraps the
 * given content in MaterialTheme with it.
 */
package ru.sylatia.kscrypto.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A shared palette that both colour sets draw from.
 */
object MyColor {
    val darkBlue = Color(0xFF0D2A4F)
    val halfDarkBlue = Color(0xFF2F4F7F)
    val lightGray = Color(0xFFE6E8EC)
    val white = Color(0xFFFFFFFF)
}

@Composable
fun KsCryptoTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The dark set overrides only primary, background and surface; every other colour keeps the
    // defaults of darkColors.
    val colors = if (darkTheme) {
        darkColors(primary = MyColor.halfDarkBlue, background = MyColor.darkBlue, surface = MyColor.darkBlue)
    } else {
        // A dark surface under white content: the round button's white-tinted icon shows its word, and
        // the darkBlue info icon of a certificate row still stands out. secondary is the same colour, so
        // contentColorFor(surface) gives onSecondary: it is white too.
        lightColors(primary = MyColor.lightGray, secondary = MyColor.halfDarkBlue, onSecondary = MyColor.white, background = MyColor.lightGray, surface = MyColor.halfDarkBlue, onSurface = MyColor.white)
    }
    MaterialTheme(colors = colors, content = content)
}
