package ru.welnovex.connect.mvp.data

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Holds the icon as an ImageBitmap so Compose can draw it without converting a Drawable.
 */
data class AppInfo(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap,
)
