/*
 * Hashes ANDROID_ID, or a random UUID saved in shared preferences when ANDROID_ID is missing or
 * blank, into a device id cached for the process.
 */
package ru.welnovex.connect.mvp.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/** Идентификатор устройства для подписки и отчётов: хеш ANDROID_ID (или сохранённого случайного id). */
object HwidProvider {
    @Volatile private var cached: String? = null

    @SuppressLint("HardwareIds")
    fun get(context: Context): String = cached ?: synchronized(this) {
        cached ?: run {
            val prefs = context.getSharedPreferences("welnovex_prefs", Context.MODE_PRIVATE)
            val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() }
                ?: prefs.getString("device_uuid", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_uuid", it).apply() }
            // SHA-256 gives 32 bytes, 64 hex digits; only the first 32 digits are kept, and short
            // shows 8 of them.
            MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
                .joinToString("") { "%02x".format(it) }.take(32).also { cached = it }
        }
    }

    /** Короткая форма для показа пользователю. */
    fun short(context: Context): String = get(context).take(8).uppercase()
}
