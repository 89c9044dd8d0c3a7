/*
 * Asks a version endpoint whether a newer app build exists, and limits automatic checks to one
 * every 24 hours. Callers use shouldAutoCheck to decide whether to check, then call check. By
 * default, check stores the time in shared preferences and then makes a blocking GET on the IO
 * dispatcher. The response body is parsed twice: org.json fills the fixed fields, and
 * kotlinx.serialization extracts the two optional tokens. Any HTTP, network or parse failure
 * returns null instead of throwing.
 */
package ru.welnovex.connect.mvp.net

import android.content.Context
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import ru.welnovex.connect.mvp.util.ServiceUrl

object UpdateChecker {
    private const val PREFS = "welnovex_prefs"
    private const val KEY_LAST_CHECK = "last_update_check_ms"
    private val AUTO_INTERVAL_MS = TimeUnit.HOURS.toMillis(24)
    /**
     * This is a getter, so ServiceUrl.of runs on every access, not once.
     */
    private val ENDPOINT get() = ServiceUrl.of("https://api.vendor.example/api/app/version")

    // Общий клиент; таймауты 10 с
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()

    fun shouldAutoCheck(context: Context, nowMs: Long): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getLong(KEY_LAST_CHECK, 0L)
        // last defaults to 0 when nothing is stored, so the first call returns true. For example,
        // last 1,000 and now 86,401,000 differ by exactly 86,400,000 ms, which passes because the
        // comparison is >=.
        return nowMs - last >= AUTO_INTERVAL_MS
    }

    private fun markChecked(context: Context, nowMs: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        prefs.edit().putLong(KEY_LAST_CHECK, nowMs).apply()
    }

    /**
     * Запросить информацию о новой версии.
     *
     * @param uuid если передан и не пустой — добавляем `uuid=<id>` в query.
     * @param recordCheck true = сохранить время проверки.
     * @return UpdateInfo или null при любой ошибке (network/parse/HTTP).
     */
    suspend fun check(
        context: Context,
        currentVersion: String,
        nowMs: Long,
        uuid: String? = null,
        recordCheck: Boolean = true,
    ): UpdateInfo? = withContext(Dispatchers.IO) {
        // The time is stored before the request, so even a failed request suppresses the next
        // auto-check for 24 hours.
        if (recordCheck) markChecked(context, nowMs)
        val url = buildUrl(currentVersion, uuid)

        runCatching {
            val request = Request.Builder().url(url).get().build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                // A non-2xx status, a missing body or a blank body ends the use block with null.
                val body = resp.body?.string()?.takeIf { it.isNotBlank() } ?: return@use null
                // Missing fields fall back to the opt defaults: an empty string, 0, or the given
                // false.
                val json = JSONObject(body)
                UpdateInfo(
                    latestVersion = json.optString("latest_version"),
                    buildNumber = json.optInt("build_number"),
                    downloadUrl = json.optString("download_url"),
                    changelog = json.optString("changelog"),
                    updateAvailable = json.optBoolean("update_available", false),
                    forceUpdate = json.optBoolean("force_update", false),
                    reportToken = parseReportToken(body),
                    announcementToken = parseAnnouncementToken(body),
                )
            }
        }.getOrNull()
    }

    /**
     * Собирает итоговый URL запроса.
     */
    fun buildUrl(currentVersion: String, uuid: String?): String {
        // Spaces become %20, so "1.2 beta" gives current_version=1.2%20beta.
        val base = "$ENDPOINT?platform=android&current_version=${enc(currentVersion)}"
        // A null, empty or whitespace-only uuid is left out. Otherwise the trimmed value is
        // encoded, so " ab " adds &uuid=ab.
        return uuid?.trim().orEmpty().let { trimmed ->
            if (trimmed.isEmpty()) base else "$base&uuid=${enc(trimmed)}"
        }
    }

    // URLEncoder кодирует пробел как `+` — заменяем на %20.
    private fun enc(v: String): String =
        URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    /**
     * Поле `report_token` из JSON-ответа `/api/app/version`.
     * null, если поля нет, оно пустое или JSON не разобрался.
     */
    fun parseReportToken(rawJson: String): String? {
        return parseToken(rawJson, "report_token")
    }

    /**
     * Поле `announcement_token` из JSON-ответа `/api/app/version`.
     * null, если поля нет, оно пустое или JSON не разобрался.
     */
    fun parseAnnouncementToken(rawJson: String): String? {
        return parseToken(rawJson, "announcement_token")
    }

    private fun parseToken(rawJson: String, field: String): String? {
        return try {
            // JSON that is not an object throws on .jsonObject and lands in the catch. A nested
            // object or array under the field fails the cast and gives null. JSON null gives null
            // through contentOrNull.
            val obj = Json { ignoreUnknownKeys = true }.parseToJsonElement(rawJson).jsonObject
            (obj[field] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf{it.isNotEmpty()}
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The string fields are empty when the response lacks them. The tokens stay null when they are
     * absent or blank.
     */
    data class UpdateInfo(
        val latestVersion: String,
        val buildNumber: Int,
        val downloadUrl: String,
        val changelog: String,
        val updateAvailable: Boolean,
        val forceUpdate: Boolean,
        /** См. [parseReportToken]. */
        val reportToken: String? = null,
        /** См. [parseAnnouncementToken]. */
        val announcementToken: String? = null,
    )
}
