package ru.welnovex.connect.mvp.announce

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.util.concurrent.ConcurrentHashMap

/**
 * Загружает, декодирует и кэширует картинки анонсов по URL. Неудачные URL запоминаются
 * и повторно не загружаются.
 */
internal object AnnouncementImages {
    private val cache = ConcurrentHashMap<String, ImageBitmap>()
    private val failed = ConcurrentHashMap<String, Boolean>() // не повторяем загрузку неудачных URL

    /** Уже загруженная картинка или null. */
    fun cached(url: String): ImageBitmap? = cache[url]

    /** Загружает и декодирует картинку один раз. Null при ошибке. */
    suspend fun load(url: String): ImageBitmap? {
        cache[url]?.let { return it }
        // A failed URL stays failed for the life of the process, even after a transient network
        // error.
        if (failed.containsKey(url)) return null
        val bytes = AnnouncementClient.image(url)
        val bmp = bytes?.let {
            // Undecodable bytes give null or an exception; both mark the URL as failed.
            runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull()
        }
        return if (bmp != null) {
            bmp.asImageBitmap().also { cache[url] = it }
        } else {
            failed[url] = true
            null
        }
    }
}
