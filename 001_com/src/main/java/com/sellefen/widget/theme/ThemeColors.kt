/*
 * Holds a fixed palette and builds the colour sets the widgets need from it: Material light
 * colours, a colour per severity level, and background and content pairs for buttons. The button
 * functions are composable because ButtonDefaults.buttonColors is.
 */
package com.sellefen.widget.theme

import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Colors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The colours of a [Theme]. Severities run from 0 (log) to 3 (error); higher counts as error.
 */
class ThemeColors {
    val primary = Color(0xFF1565C0)
    val background = Color(0xFFFFFFFF)
    val backgroundMedium = Color(0xFFEDEFF2)
    val backgroundDark = Color(0xFFD5D9DE)
    val onBackground = Color(0xFF1F2328)
    val error = Color(0xFFC62828)
    val warning = Color(0xFFE08E00)
    val success = Color(0xFF2E7D32)
    /**
     * failure is not a separate colour; anything styled as a failure is drawn in the error colour.
     */
    val failure = error

    /**
     * primaryVariant and secondary reuse primary, the surface matches the background, and
     * onSurface matches onBackground. The remaining slots keep lightColors' defaults.
     */
    val material: Colors = lightColors(
        primary = primary,
        primaryVariant = primary,
        secondary = primary,
        background = background,
        surface = background,
        error = error,
        onBackground = onBackground,
        onSurface = onBackground,
    )

    /**
     * The thresholds match Theme.severityIcon. Severity 0 or below is the text colour at 60%
     * alpha, and everything above 2 is error.
     */
    fun severityColor(severity: Int): Color = when {
        severity <= 0 -> onBackground.copy(alpha = 0.6f)
        severity == 1 -> primary
        severity == 2 -> warning
        else -> error
    }

    /**
     * The filled buttons (primary, success, warning) use the background colour for their content.
     * The off and light buttons use the opposite pairing.
     */
    @Composable
    fun primaryButton(): ButtonColors = ButtonDefaults.buttonColors(backgroundColor = primary, contentColor = background)

    @Composable
    fun offButton(): ButtonColors = ButtonDefaults.buttonColors(backgroundColor = backgroundMedium, contentColor = onBackground)

    @Composable
    fun lightButton(): ButtonColors = ButtonDefaults.buttonColors(backgroundColor = background, contentColor = primary)

    @Composable
    fun successButton(): ButtonColors = ButtonDefaults.buttonColors(backgroundColor = success, contentColor = background)

    @Composable
    fun warningButton(): ButtonColors = ButtonDefaults.buttonColors(backgroundColor = warning, contentColor = background)
}
