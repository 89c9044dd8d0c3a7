package ru.welnovex.connect.mvp.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * «Переливающийся» цветовой набор из 7 стопов; последний стоп повторяет первый,
 * чтобы круговой градиент замыкался без шва. Обёртки ниже задают нужную геометрию.
 */
val IridescentStops = listOf(
    Color(0xFFA8C9FF),
    Color(0xFF6CD6FF),
    Color(0xFF7DE9E7),
    Color(0xFFA998FF),
    Color(0xFFD19AFF),
    Color(0xFF84B8FF),
    Color(0xFFA8C9FF), // замыкание на первый стоп
)

val BrandGradient = Brush.linearGradient(listOf(PulseCyan, PulsePurple))
val ConnectGradient = Brush.linearGradient(listOf(PulseCyan, PulseGreen))
val OnConnectGradient = Color(0xFF08110D) // тёмный текст поверх ConnectGradient

/** Ровная горизонтальная переливающаяся полоса от циана к фиолетовому. */
val IridescentBar = Brush.linearGradient(listOf(PulseCyan, Color(0xFF7DE9E7), Color(0xFFA998FF), PulsePurple))
/** Полупрозрачная (12%) вуаль от циана к фиолетовому. */
val IridescentWash = Brush.linearGradient(listOf(Color(0x1F4FE3FF), Color(0x1F9D6BFF)))

/**
 * The seven stops are spaced evenly around center, and the repeated first stop hides the seam
 * where the sweep meets itself.
 */
fun iridescentSweep(center: Offset): Brush = Brush.sweepGradient(IridescentStops, center)

/**
 * The gradient runs horizontally from x = 0 to width; past width the default clamp repeats the end
 * color.
 */
fun iridescentLinear(width: Float): Brush =
    Brush.linearGradient(IridescentStops, start = Offset(0f, 0f), end = Offset(width, 0f))
