package ru.welnovex.connect.mvp.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Holds the icon as an ImageBitmap so Compose can draw it without converting a Drawable.
 */
data class AppInfo(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap,
)

/**
 * Convert any Drawable into a Compose `ImageBitmap`.
 *
 * Notes:
 * - A `BitmapDrawable` with a bitmap is wrapped directly via
 *   `bitmap.asImageBitmap()`. Otherwise the drawable is rasterised onto a
 *   temporary `Canvas`, using [fallbackPx] for any missing intrinsic dimension.
 */
fun Drawable.toImageBitmap(fallbackPx: Int = 96): ImageBitmap {
    val bitmapDrawable = this as? BitmapDrawable
    if (bitmapDrawable != null) {
        val cached = bitmapDrawable.bitmap
        // A BitmapDrawable whose bitmap is null falls through and is drawn onto a new canvas.
        if (cached != null) return cached.asImageBitmap()
    }
    // Drawables without a size, such as ColorDrawable with -1, get fallbackPx, because
    // createBitmap rejects non-positive sizes.
    val w = if (intrinsicWidth > 0) intrinsicWidth else fallbackPx
    val h = if (intrinsicHeight > 0) intrinsicHeight else fallbackPx
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    // This changes the drawable's own bounds. With empty bounds, draw would paint nothing.
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return out.asImageBitmap()
}
