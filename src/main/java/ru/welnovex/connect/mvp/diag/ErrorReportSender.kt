package ru.welnovex.connect.mvp.diag

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.welnovex.connect.mvp.util.ServiceUrl

/**
 * Отправка батча ошибок на сервер:
 *  - `2xx` → принято (принятые убираем из очереди);
 *  - `401`/`403`/`408`/`429` и `5xx` → ретрай всей пачки (Retry);
 *  - прочий `4XX` → сбрасываем всю пачку (Drop).
 * Контракт: `POST /report/{uuid}/errors`, тело — [ErrorBatch]; ответ — JSON со счётчиком принятого.
 *
 * Счётчик принятого из тела 2xx:
 *  - `{"accepted": N}` → N событий из пачки;
 *  - массив `{"accepted":[...]}` / `{"events":[...]}` → длина массива;
 *  - тело без разбираемого счётчика → принята вся пачка.
 */
object ErrorReportSender {

    val BASE get() = ServiceUrl.of("https://api.errorsink.example")

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * callTimeout caps the whole call at 20 s, including reading the body.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Вердикт по пачке. [Accepted] — сколько событий принял сервер (≤ размера пачки). */
    sealed class Outcome {
        data class Accepted(val accepted: Int) : Outcome()
        /** `401`/`403`/`408`/`429`/`5xx` или сбой сети — ретрай вместе с пачкой. */
        object Retry : Outcome()
        /** Прочий `4XX` — сбрасываем пачку. */
        object Drop : Outcome()
    }

    /** URL батч-эндпоинта. Токен экранируется через [java.net.URLEncoder] (пробелы → `%20`). */
    fun batchUrl(uuid: String, token: String): String =
        "$BASE/report/$uuid/errors?t=${enc(token)}"

    /** URL эндпоинта крашей (`POST /report/{uuid}/errors/urgent`). */
    fun urgentUrl(uuid: String, token: String): String =
        "$BASE/report/$uuid/errors/urgent?t=${enc(token)}"

    /** Id, которые можно выбросить из очереди по вердикту. [Retry] — пусто (всё ретраится). Чистая функция. */
    fun idsToRemove(batch: List<QueuedReport>, outcome: Outcome): List<String> =
        when (outcome) {
            is Outcome.Accepted -> batch.take(outcome.accepted.coerceIn(0, batch.size)).map { it.id }
            // Nothing is removed, so the same reports go out again in the next batch.
            Outcome.Retry -> emptyList()
            Outcome.Drop -> batch.map { it.id }
        }

    /** Классифицировать ответ [code] для пачки из [sentCount] событий. Чистая функция. [acceptedFromBody] перебивает счётчик. */
    fun classify(code: Int, sentCount: Int, acceptedFromBody: Int?): Outcome = when {
        // Body count is clamped to the batch: sent 5 with body `{"accepted":7}` gives Accepted(5),
        // and a missing count gives Accepted(5).
        code in 200..299 ->
            Outcome.Accepted((acceptedFromBody ?: sentCount).coerceIn(0, sentCount))
        // These 4xx codes must be checked before the 400..499 branch, or they would be dropped
        // instead of retried.
        code == 401 || code == 403 || code == 408 || code == 429 -> Outcome.Retry
        code >= 500 -> Outcome.Retry
        // Codes outside 2xx/4xx/5xx (1xx, 3xx) fall to else and are retried.
        code in 400..499 -> Outcome.Drop
        else -> Outcome.Retry
    }

    /** Счётчик принятого из тела 2xx. Формы: `{"accepted":N}`, массив в `accepted`,
     *  `{"events":[...]}`. Неизвестная/неразобранная форма → null. */
    fun parseAccepted(body: String?): Int? {
        // A null or blank body yields null, which classify treats as the whole batch accepted.
        val t = body?.trim() ?: return null
        // Arrays and plain text are not parsed, so no exception is thrown for them.
        if (!t.startsWith("{")) return null
        return try {
            val obj = ErrorReportJson.parseToJsonElement(t).jsonObject
            // "accepted" wins over "events": a negative, fractional or null value returns null
            // without looking at "events".
            when (val acc = obj["accepted"]) {
                is JsonArray -> acc.size
                is JsonPrimitive -> acc.content.toIntOrNull()?.takeIf { it >= 0 } ?: return null
                else -> (obj["events"] as? JsonArray)?.size ?: return null
            }
        } catch (e: Exception) { null }   // не-JSON → null
    }

    fun sendBatch(uuid: String, token: String, events: List<ErrorEvent>): Outcome {
        // An empty list sends no request.
        if (events.isEmpty()) return Outcome.Accepted(0)
        val json = try {
            ErrorReportJson.encodeToString(ErrorBatch.serializer(), ErrorBatch(events))
        } catch (e: Exception) {
            return Outcome.Drop   // не сериализуется — ретрай бесполезен
        }
        return post(client, batchUrl(uuid, token), json, events.size)
    }

    /** Отправка одного крэш-события в эндпоинт `/errors/urgent`; при [crashPath] — клиент с короткими
     *  таймаутами. Тело — [ErrorEvent] (не батч). */
    fun sendUrgent(uuid: String, token: String, event: ErrorEvent, crashPath: Boolean = false): Outcome {
        val json = try {
            ErrorReportJson.encodeToString(ErrorEvent.serializer(), event)
        } catch (e: Exception) {
            return Outcome.Drop
        }
        // sentCount is 1, so Accepted here is 0 or 1.
        return post(
            if (crashPath) crashClient else client, urgentUrl(uuid, token), json, 1)
    }

    private fun post(http: OkHttpClient, url: String, json: String, sentCount: Int): Outcome {
        return try {
            val req = Request.Builder()
                .url(url)
                .post(json.toRequestBody(JSON_MEDIA))
                .header("Content-Type", "application/json")
                .build()
            // use closes the response, so the body is read inside it.
            http.newCall(req).execute().use { resp ->
                classify(resp.code, sentCount, parseAccepted(resp.body?.string()))
            }
        } catch (e: Exception) {
            // Any failure of the call itself, including timeouts from the client limits, is
            // retried.
            Outcome.Retry   // сеть/таймаут → Retry
        }
    }

    /** Кодирует значение query-параметра; пробелы как `%20`. */
    private fun enc(v: String): String = java.net.URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    /** Клиент крэш-пути ([sendUrgent] с `crashPath`): короткие таймауты. */
    private val crashClient: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(3, TimeUnit.SECONDS)
        .connectTimeout(2, TimeUnit.SECONDS)
        .build()
}
