/*
 * Declares the app's dark palette as top-level Compose colors in 0xAARRGGBB form: backgrounds and
 * border, text tones, accents, then semantic aliases, most of which reuse an accent or its RGB.
 */
package ru.welnovex.connect.mvp.ui.theme

import androidx.compose.ui.graphics.Color

// Фоны
val PulseBgDeep = Color(0xFF05070B)
val PulseBg = Color(0xFF0A0E15)
val PulseSurface = Color(0xFF11151D)
val PulseSurface2 = Color(0xFF171D27)
val PulseSurface3 = Color(0xFF1E2530)
val PulseBorder = Color(0xFF232A36)

// Текст
val PulseTextPrimary = Color(0xFFEEF2F7)
val PulseTextSecondary = Color(0xFF8B95A5)
val PulseTextHint = Color(0xFF5B6473)

// Акценты
val PulseCyan = Color(0xFF4FE3FF)
val PulsePurple = Color(0xFF9D6BFF)
val PulsePink = Color(0xFFFF6BD6)
val PulseGreen = Color(0xFF39E6A5)
val PulseAmber = Color(0xFFFFB648)
val PulseRed = Color(0xFFFF6B70)

// Семантические alias'ы — чтобы в коде было понятно «для чего», а значение единое
val PulseAccent = PulseCyan
val PulseAccentLight = Color(0xFF9CEEFF)
/**
 * The leading byte is alpha, so 0x1F = 31 gives 31/255 ≈ 0.12. The RGB is a literal copy of
 * PulseCyan and must be changed along with it.
 */
val PulseAccentDim = Color(0x1F4FE3FF)   // 12% PulseCyan
val PulsePingGood = PulseGreen
val PulsePingMid = PulseAmber
val PulseDanger = PulseRed
/**
 * Alphas 0x0F = 15 and 0x3D = 61 out of 255 give the stated percentages.
 */
val PulseAnnounceBg = Color(0x0F4FE3FF)     // 6% PulseCyan
val PulseAnnounceBorder = Color(0x3D4FE3FF) // 24% PulseCyan
