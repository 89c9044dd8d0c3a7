/*
 * Hands a subscription string from phone to TV through a shared one-time code. The phone POSTs it
 * as JSON to the send host, and the TV GETs it back from the poll host under the same code path.
 * codeFromScan turns scanned or typed text into that uppercase code. Both calls run on the IO
 * dispatcher over one shared client and return failures as values instead of throwing.
 */
package ru.welnovex.connect.mvp.net

import android.net.Uri
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.util.ServiceUrl

/**
 * Передача подписки на TV через одноразовый код.
 *
 *  - Телефон POST → SEND_BASE_URL /api/tv-pair/{code}
 *  - TV GET → POLL_BASE_URL /api/tv-pair/{code}
 */
object TvPairingClient {

    /**
     * Getters, so ServiceUrl.of runs on each access rather than once when the object is created.
     */
    private val SEND_BASE_URL get() = ServiceUrl.of("https://api.pairing.example")
    private val POLL_BASE_URL get() = ServiceUrl.of("https://sub.pairing.example")
    private const val API_PATH = "/api/tv-pair"

    private val client = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Result of send: Ok only for 2xx, HttpError keeps the status code, NetworkError keeps the
     * exception text.
     */
    sealed class SendResult {
        object Ok : SendResult()
        data class HttpError(val code: Int) : SendResult()
        data class NetworkError(val message: String) : SendResult()
    }

    /** Ссылка с кодом сопряжения. */
    fun pairUrl(code: String) = "$SEND_BASE_URL/app/tv-pair?code=$code"

    /**
     * Извлекает код из отсканированной строки: параметр `?code=` из URL
     * ([pairUrl]) либо голый код из 4–16 букв/цифр. null = строка не относится к pairing.
     */
    fun codeFromScan(scanned: String): String? {
        val text = scanned.trim()
        if (text.isEmpty()) return null
        // runCatching swallows parse failures, and text ending in ?code=ab12 yields AB12 here.
        val byParam = runCatching { Uri.parse(text).getQueryParameter("code") }.getOrNull()
        if (!byParam.isNullOrBlank()) return byParam.trim().uppercase(Locale.ROOT)
        // Bare-code fallback: k7p2 becomes K7P2, while abc (too short) or ab-12 (not alphanumeric)
        // gives null.
        return if (text.length in 4..16 && text.all { it.isLetterOrDigit() }) text.uppercase(Locale.ROOT) else null
    }

    suspend fun send(code: String, subscription: String): SendResult = withContext(Dispatchers.IO) {
        val body = JSONObject().put("subscription", subscription).toString()
            .toRequestBody(JSON)
        // The code is percent-encoded as a single path segment.
        val request = Request.Builder()
            .url("$SEND_BASE_URL$API_PATH/${Uri.encode(code)}")
            .post(body)
            .build()
        try {
            client.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) SendResult.Ok else SendResult.HttpError(resp.code)
            }
        } catch (e: Exception) {
            // Timeouts and other exceptions end up here, using the class name when the message is
            // null.
            SendResult.NetworkError(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Returns null for non-2xx, a blank body, a missing or blank subscription, or any failure, so
     * callers cannot tell these cases apart.
     */
    suspend fun poll(code: String): String? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$POLL_BASE_URL$API_PATH/${Uri.encode(code)}")
            .get()
            .build()

        try {
            client.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    val bodyText = resp.body?.string()
                    // optString gives an empty string for a missing key, which takeIf turns into
                    // null; malformed JSON throws into the catch below.
                    if (bodyText.isNullOrBlank()) null
                    else JSONObject(bodyText).optString("subscription").takeIf { it.isNotBlank() }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            // Only exceptions are logged; non-2xx replies return null without a log entry.
            VpnController.log("tv-pair poll: ошибка $POLL_BASE_URL → ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }
}
