package ru.welnovex.connect.mvp.sub

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Управление geo.dat-файлами (geoip.dat, geosite.dat), которые используются
 * Xray-core для routing по geoip:/geosite: правилам.
 *
 *   - [init] задаёт каталог `xray` внутри filesDir;
 *   - [ensureFromHeaders] качает файлы, делая до 3 попыток с паузами 1 и 2 сек;
 *   - [missingForSubscription] решает, нужна ли первичная загрузка, по
 *     наличию `geoip:`/`geosite:` в конфигах подписки.
 */
object GeoAssets {

    @Volatile
    private var dir: File? = null
    /**
     * callTimeout limits the whole call, including reading the body, to 5 minutes. Connecting
     * alone gets 20 s.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(5, TimeUnit.MINUTES)
        .connectTimeout(20, TimeUnit.SECONDS)
        .build()

    fun init(context: Context) {
        // Only the first call sets the directory, and later contexts are ignored.
        if (dir == null) {
            dir = File(context.filesDir, "xray").also { it.mkdirs() }
        }
    }

    /** Каталог с geo-файлами. */
    val assetPath: String
        get() = checkNotNull(dir) { "GeoAssets not initialized" }.absolutePath

    /**
     * 64 * 1024 = 65536 bytes. A file below this is treated as absent or incomplete everywhere in
     * this object.
     */
    private const val MIN_DAT_BYTES = 64L * 1024L

    fun getGeoipFile(): File = File(dir, "geoip.dat")
    fun getGeositeFile(): File = File(dir, "geosite.dat")

    private fun usable(f: File): Boolean = f.exists() && f.length() >= MIN_DAT_BYTES

    fun available(): Boolean = usable(getGeoipFile()) && usable(getGeositeFile())
    fun hasGeoip(): Boolean = usable(getGeoipFile())
    fun hasGeosite(): Boolean = usable(getGeositeFile())

    fun availability(): GeoAvailability =
        GeoAvailability(geoip = hasGeoip(), geosite = hasGeosite())

    /**
     * Удаляет повреждённый geo-файл, чтобы следующий `ensureFromHeaders`
     * скачал его заново.
     *
     * [fileName] — "geoip.dat" / "geosite.dat"; любое другое значение (или null)
     * удаляет оба файла.
     */
    fun dropCorrupt(fileName: String?, log: (String) -> Unit) {
        val base = dir ?: return
        val candidates = when (fileName) {
            getGeoipFile().name -> listOf(getGeoipFile())
            getGeositeFile().name -> listOf(getGeositeFile())
            else -> listOf(getGeoipFile(), getGeositeFile())
        }
        for (f in candidates) {
            if (!f.exists()) continue
            val size = f.length()
            // Failed deletions are swallowed, and only successful ones are logged.
            val deleted = runCatching { f.delete() }.getOrDefault(false)
            if (deleted) {
                log("geodata: ${f.name} повреждён ($size B) — удалён, будет скачан заново")
            }
        }
        // Стираем и версионный маркер.
        runCatching { File(base, "geo.version").delete() }
    }

    /** Проверяет структуру файла через [GeoDat.isComplete]; любая ошибка чтения — false. */
    private fun structurallyValid(f: File): Boolean =
        runCatching { FileInputStream(f).use { GeoDat.isComplete(it, f.length()) } }.getOrDefault(false)

    /**
     * Возвращает имена geo-файлов, которых не хватает конфигам подписки:
     * geoip.dat — если в конфигах встречается `geoip:`, geosite.dat — если
     * встречается `geosite:`.
     */
    fun missingForSubscription(configs: List<String>): List<String> {
        val needGeoip = configs.any { it.contains("geoip:") }
        val needGeosite = configs.any { it.contains("geosite:") }
        val missing = mutableListOf<String>()
        if (needGeoip && !hasGeoip()) missing += getGeoipFile().name
        if (needGeosite && !hasGeosite()) missing += getGeositeFile().name
        return missing
    }

    /**
     * По URL'ам из заголовков подписки скачивает geoip/geosite, если версия
     * из заголовка отличается от сохранённой или нужных файлов нет.
     *
     * Ошибки загрузки помещаются в [errors]. Синхронный.
     */
    fun ensureFromHeaders(
        geoipUrl: String?,
        geositeUrl: String?,
        version: String?,
        base: String,
        userAgent: String,
        errors: MutableList<String>,
        log: (String) -> Unit,
    ) {
        val dataDir = dir ?: return
        // With no URL there is nothing to fetch, and the version marker is left untouched.
        if (geoipUrl.isNullOrBlank() && geositeUrl.isNullOrBlank()) return
        dataDir.mkdirs()
        val versionFile = File(dataDir, "geo.version")
        // An unreadable marker counts as no version, so any non-blank header version triggers a
        // download.
        val currentVersion: String? = runCatching {
            if (versionFile.exists()) versionFile.readText().trim() else null
        }.getOrNull()
        // Если хоть один из нужных файлов отсутствует или подозрительно
        // мал — перекачиваем.
        val missingFiles = (!geoipUrl.isNullOrBlank() && !usable(getGeoipFile()))
            || (!geositeUrl.isNullOrBlank() && !usable(getGeositeFile()))
        // A blank header version never forces a download. Then only missing or undersized files
        // do.
        val versionChanged = !version.isNullOrBlank() && version != currentVersion
        if (!missingFiles && !versionChanged) {
            log("geodata: up to date (version=${currentVersion ?: "?"})")
            return
        }
        val baseUrl = base.toHttpUrlOrNull()
        var geoipOk = true
        var geositeOk = true
        if (!geoipUrl.isNullOrBlank()) {
            val url = resolve(baseUrl, geoipUrl)
            geoipOk = downloadWithRetry(url, getGeoipFile(), userAgent, errors, log)
        }
        if (!geositeUrl.isNullOrBlank()) {
            val url = resolve(baseUrl, geositeUrl)
            geositeOk = downloadWithRetry(url, getGeositeFile(), userAgent, errors, log)
        }
        // Версию маркируем только когда оба файла реально на месте и не меньше
        // MIN_DAT_BYTES.
        if (geoipOk && geositeOk && available() && !version.isNullOrBlank()) {
            runCatching { versionFile.writeText(version) }
        } else if (!geoipOk || !geositeOk) {
            log("geodata: часть файлов не загрузилась — повторим при следующем обновлении подписки")
        }
    }

    /**
     * Скачивает файл с retry: до 3 попыток с паузами 1 и 2 с между ними.
     * В [errors] попадают ошибки последней попытки.
     */
    private fun downloadWithRetry(
        url: String,
        dest: File,
        ua: String,
        errors: MutableList<String>,
        log: (String) -> Unit,
    ): Boolean {
        var lastErrors = mutableListOf<String>()
        for (attempt in 1..ATTEMPTS) {
            lastErrors = mutableListOf()
            // Success needs both a true result and a stored file of at least MIN_DAT_BYTES, so a
            // reported success with an undersized file still counts as a failed attempt.
            if (download(url, dest, ua, lastErrors, log) && usable(dest)) return true
            // This is reached when download returned true but dest is still too small. The message
            // is added here so that failure is reported too.
            if (!usable(dest) && lastErrors.isEmpty()) {
                // Ошибок не записано, а файл непригоден — фиксируем это сами.
                lastErrors += "geodata ${dest.name}: файл слишком мал (${dest.length()} B) — считаем повреждённым"
            }
            if (attempt == ATTEMPTS) break
            log("geodata: ${dest.name} — попытка $attempt/$ATTEMPTS не удалась, повтор…")
            try {
                // The pause grows with the attempt: 1000 ms after attempt 1 and 2000 ms after
                // attempt 2. There is no pause after the third attempt.
                Thread.sleep(1000L * attempt)
            } catch (e: InterruptedException) {
                // The interrupt flag is restored so callers still see it, then retrying stops. The
                // errors of the last attempt are still passed on.
                Thread.currentThread().interrupt()
                break
            }
        }
        errors += lastErrors
        return false
    }

    private fun resolve(base: HttpUrl?, url: String): String =
        if (url.startsWith("http", ignoreCase = true) || base == null) {
            url
        } else {
            base.resolve(url)?.toString() ?: url
        }

    /**
     * Скачивает по [url] во временный `.tmp`, сравнивает размер с Content-Length,
     * проверяет структуру файла через [GeoDat] и только после прохождения проверок
     * заменяет им [dest]. Временный файл в любом случае удаляется.
     */
    private fun download(
        url: String,
        dest: File,
        ua: String,
        errors: MutableList<String>,
        log: (String) -> Unit,
    ): Boolean {
        // The temp file sits beside dest, so renameTo stays within one directory.
        val tmp = File(dest.parentFile, "${dest.name}.tmp")
        fun dropTmp() {
            if (tmp.exists()) runCatching { tmp.delete() }
        }
        return try {
            log("geodata: downloading ${dest.name} …")
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", ua)
                .build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    errors += "geodata ${dest.name}: HTTP ${response.code}"
                    dropTmp()
                    // Returning inside use still closes the response before leaving download.
                    return false
                }
                val body = response.body
                if (body == null) {
                    errors += "geodata ${dest.name}: пустой ответ"
                    dropTmp()
                    return false
                }
                // contentLength() is -1 when the length is unknown. The size comparison below only
                // runs for positive values.
                val expectedBytes = body.contentLength()
                body.byteStream().use { input ->
                    FileOutputStream(tmp).use { out -> input.copyTo(out) }
                }
                // Файл меньше MIN_DAT_BYTES считаем неполным.
                if (tmp.length() < MIN_DAT_BYTES) {
                    errors += "geodata ${dest.name}: загружено только ${tmp.length()} B — файл неполный"
                    dropTmp()
                    return false
                }
                if (expectedBytes > 0L && tmp.length() != expectedBytes) {
                    errors += "geodata ${dest.name}: получено ${tmp.length()} B из $expectedBytes B — обрыв загрузки"
                    dropTmp()
                    return false
                }
                // Структурная проверка ловит обрыв записи, который не виден по размеру.
                if (!structurallyValid(tmp)) {
                    errors += "geodata ${dest.name}: файл повреждён (неполная запись) — не сохраняю"
                    dropTmp()
                    return false
                }
                // From here dest is gone until the rename succeeds. A failed rename leaves no
                // file, so usable() reports it as missing and the next call downloads it again.
                if (dest.exists()) dest.delete()
                if (!tmp.renameTo(dest)) {
                    errors += "geodata ${dest.name}: не удалось сохранить файл"
                    dropTmp()
                    return false
                }
            }
            log("geodata: ${dest.name} stored (${geoSize(dest)})")
            dropTmp()
            true
        } catch (e: Exception) {
            errors += "geodata ${dest.name}: ${e.javaClass.simpleName}: ${e.message}"
            dropTmp()
            false
        } catch (e: Throwable) {
            dropTmp()
            throw e
        }
    }

    private fun geoSize(f: File): String = "${f.length() / 1024} KB"

    private const val ATTEMPTS = 3
}
