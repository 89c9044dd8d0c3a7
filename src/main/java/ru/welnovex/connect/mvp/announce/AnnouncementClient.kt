/*
 * Wraps the announcements HTTP API. It lists announcements with a GET, sends one action per
 * announcement with a POST, and downloads image bytes up to a size cap. Each call runs blocking
 * OkHttp on the IO dispatcher through one shared client and turns any thrown exception into a
 * failure value instead of propagating it. fetch classifies the status first, so only a 2xx
 * response has its body handed to AnnouncementParser. The URL builders, body builder and
 * readCapped are non-private helpers that these calls compose.
 */
package ru.welnovex.connect.mvp.announce

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject
import ru.welnovex.connect.mvp.util.ServiceUrl

/**
 * Клиент API анонсов. Сеть на [Dispatchers.IO]. Ошибка транспорта дает исход
 * [AnnouncementParser.Outcome.FAILED] с пустым списком, false или null.
 */
internal object AnnouncementClient {

    /**
     * A getter, so ServiceUrl.of runs on every access rather than once.
     */
    val BASE get() = ServiceUrl.of("https://api.service.example")

    /** Значение `platform` в запросах. */
    const val PLATFORM = "android"

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * Shared by all three calls; callTimeout bounds the whole call including reading the body,
     * connectTimeout only the connection.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Исход выборки списка и полученные анонсы. */
    data class ListResult(
        val outcome: AnnouncementParser.Outcome,
        val items: List<AnnouncementItem> = emptyList(),
    )

    /** `GET /announcements`, с query `uuid`, `t`, фикс `platform=android`, `app_version`. */
    suspend fun fetch(uuid: String, token: String, appVersion: String): ListResult =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder()
                    .url(listUrl(uuid, token, appVersion))
                    .get()
                    .build()
                // use closes the response on every branch, including the non-OK branch where the
                // body is never read.
                client.newCall(req).execute().use { resp ->
                    when (val oc = classify(resp.code)) {
                        AnnouncementParser.Outcome.OK -> {
                            // The result carries the parser's outcome, not the OK from classify.
                            val body = resp.body?.string()
                            val (outcome, items) = AnnouncementParser.parseResponse(body)
                            ListResult(outcome, items)
                        }
                        else -> ListResult(oc)
                    }
                }
            } catch (e: Exception) {
                ListResult(AnnouncementParser.Outcome.FAILED)
            }
        }

    /**
     * `POST /announcements/{id}/ack`, true на 2xx, false на любой другой ответ или ошибку.
     */
    suspend fun ack(
        uuid: String,
        token: String,
        id: Int,
        action: AnnouncementAction,
        appVersion: String,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(ackUrl(id))
                .post(ackBody(uuid, token, action, appVersion).toRequestBody(JSON_MEDIA))
                .build()
            // isSuccessful means a status in 200..299, matching the OK range in classify.
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * `GET` картинки не больше [MAX_IMAGE_BYTES] байт. Вызывающий декодит. Null на ошибку,
     * неуспешный или пустой ответ и превышение лимита.
     */
    suspend fun image(url: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(url).get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val body = resp.body ?: return@use null
                // contentLength is -1 when the length is unknown, so such a response passes here
                // and readCapped enforces the cap while streaming; a declared 5 MiB is rejected
                // before any read.
                if (body.contentLength() > MAX_IMAGE_BYTES) return@use null
                body.byteStream().use { readCapped(it, MAX_IMAGE_BYTES) }?.takeIf { it.isNotEmpty() }
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Жесткий кап на размер картинки. */
    const val MAX_IMAGE_BYTES: Long = 4L * 1024 * 1024

    /**
     * uuid, token and version are percent-encoded, while PLATFORM is a fixed constant and is
     * appended as is.
     */
    fun listUrl(uuid: String, token: String, appVersion: String): String =
        BASE + "/api/app/announcements" +
            "?uuid=" + enc(uuid) +
            "&t=" + enc(token) +
            "&platform=" + PLATFORM +
            "&app_version=" + enc(appVersion)

    /**
     * An Int id needs no encoding in the path.
     */
    fun ackUrl(id: Int): String = "$BASE/api/app/announcements/$id/ack"

    /**
     * JSONObject escapes the string values, so the token needs no manual quoting here.
     */
    fun ackBody(
        uuid: String,
        token: String,
        action: AnnouncementAction,
        appVersion: String,
    ): String = JSONObject()
        .put("uuid", uuid)
        .put("t", token)
        .put("action", action.wire)
        .put("platform", PLATFORM)
        .put("app_version", appVersion)
        .toString()

    /** Классифицирует статус ответа списка. */
    fun classify(status: Int): AnnouncementParser.Outcome = when {
        // 403 and 404 are checked first, so 404 gives REJECTED, 204 gives OK and 500 or 301 give
        // FAILED.
        status == 403 || status == 404 -> AnnouncementParser.Outcome.REJECTED
        status in 200..299 -> AnnouncementParser.Outcome.OK
        else -> AnnouncementParser.Outcome.FAILED
    }

    /** Читает поток целиком; null, если в нем больше [max] байт. */
    fun readCapped(input: InputStream, max: Long): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            // The total is checked before writing, so at most max bytes are ever buffered. With
            // max 4 MiB, 256 full 16 KiB reads reach exactly 4194304 and still succeed, and one
            // more byte returns null.
            total += n
            if (total > max) return null
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /** Кодирует значение query в UTF-8, пробел как `%20`. */
    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8").replace("+", "%20")

}
