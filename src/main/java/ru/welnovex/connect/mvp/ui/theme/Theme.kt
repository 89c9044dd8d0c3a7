/*
 * Wraps content in MaterialTheme with a fixed dark scheme built from the palette. Outside editor
 * preview, it also paints the activity's status and navigation bars PulseBg with light icons.
 */
package ru.welnovex.connect.mvp.ui.theme

import android.app.Activity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Only these roles are overridden; every other role keeps the darkColorScheme defaults.
 */
private val PulseColorScheme: ColorScheme = darkColorScheme(
    primary = PulseAccent,
    onPrimary = OnConnectGradient, // тёмный текст на основном акценте
    secondary = PulsePurple,
    background = PulseBg,
    onBackground = PulseTextPrimary,
    surface = PulseSurface,
    onSurface = PulseTextPrimary,
    surfaceVariant = PulseSurface2,
    error = PulseDanger,
    outline = PulseBorder,
)

@Composable
fun PulseTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Preview has no Activity, so the cast below would fail there. SideEffect reapplies the window
    // colors after every successful composition.
    if (!view.isInEditMode) {
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = PulseBg.toArgb()
            window.navigationBarColor = PulseBg.toArgb()
            val controller = WindowCompat.getInsetsController(window, view)
            // false selects light icons, which stay readable on the dark PulseBg bars.
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
        }
    }
    MaterialTheme(colorScheme = PulseColorScheme, content = content)
}
