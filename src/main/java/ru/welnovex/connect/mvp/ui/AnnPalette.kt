package ru.welnovex.connect.mvp.ui

import androidx.compose.ui.graphics.Color

/** Palette of accent, soft and CTA text colors. */
internal data class AnnPalette(val accent: Color, val soft: Color, val ctaText: Color)
