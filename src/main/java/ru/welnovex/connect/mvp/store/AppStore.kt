package ru.welnovex.connect.mvp.store

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.model.AppData
import ru.welnovex.connect.mvp.model.NetworkSettings
import ru.welnovex.connect.mvp.model.RoutingSettings
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.model.SplitTunnelMode
import ru.welnovex.connect.mvp.model.Subscription
import ru.welnovex.connect.mvp.model.SubscriptionAction
import ru.welnovex.connect.mvp.model.SubscriptionInfo
import ru.welnovex.connect.mvp.model.XrayLogLevel

/**
 * Local persistence of [AppData] in an encrypted file in app-private filesDir.
 *
 * [loadFailed] is set when an existing data file (or its backup) could not be read at startup;
 * [loadFailureReason] then holds the failure category reported by the decoder, if any.
 */
object AppStore {
    private lateinit var file: File

    @Volatile var loadFailed: Boolean = false
        private set
    @Volatile var loadFailureReason: String? = null
        private set

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val _data = MutableStateFlow(AppData())
    val data: StateFlow<AppData> = _data.asStateFlow()

    /** Сериализация всех записей, чтобы конкурентные read-modify-write не могли прочитать
     *  устаревшее состояние и потерять обновление. */
    private val lock = Any()

    fun init(context: Context) {
        // Only the first call takes effect. Later calls keep the first file and the data already
        // loaded.
        if (::file.isInitialized) return
        file = File(context.filesDir, "welnovex_data.bin")
        // Any welnovex_data.json in filesDir is deleted on every init; only the encrypted .bin file
        // is read.
        File(context.filesDir, "welnovex_data.json").delete()
        val loaded = load()
        val cleaned = SubscriptionDedupe.collapse(loaded)
        _data.value = cleaned
        // This is a reference comparison, so the file is rewritten only when collapse returned a
        // different instance.
        if (cleaned !== loaded) {
            // If 5 subscriptions were loaded and 3 remain, this logs 2.
            val dupes = loaded.subscriptions.size - cleaned.subscriptions.size
            VpnController.log("[store] удалено дубликатов подписки: $dupes")
            writeFile(cleaned)
        }
    }

    private fun load(): AppData {
        val f = file
        val bak = SecureStore.backupOf(f)
        // This is captured before any decode. It separates a first run (no file, empty data, no
        // failure) from an unreadable file.
        val hadFile = f.exists()

        // Последняя причина сбоя расшифровки/разбора, сообщённая decode().
        var failureReason: String? = null
        decode(f) { failureReason = it }?.let { return it }
        // A second read of the same file may succeed if the first failure was transient.
        if (hadFile) decode(f) { failureReason = it }?.let {
            VpnController.log("[store] основной файл прочитан со второй попытки — сбой был временным")
            return it
        }

        if (hadFile) {
            VpnController.log(
                "[store] основной файл данных не читается (${f.length()} B, ${failureReason ?: "причина неизвестна"}) — пробую резервную копию"
            )
        }

        // The backup is decoded without a failure callback, so failureReason keeps the main file's
        // reason for the log and for loadFailureReason.
        decode(bak)?.let {
            // This is set even when the backup restores data, so callers can tell that the main
            // file was lost.
            loadFailed = true
            VpnController.log("[store] восстановлено из резервной копии (.bak)")
            // Keep the unreadable main file aside, then rewrite it from the backup data.
            runCatching { if (hadFile) f.copyTo(File(f.parentFile, f.name + ".corrupt"), true) }
            // Failures of this rewrite are ignored. The backup data is still returned and held in
            // memory.
            runCatching {
                val plain = json.encodeToString(AppData.serializer(), it).toByteArray(Charsets.UTF_8)
                SecureStore.encryptToFile(f, plain, false)
            }
            loadFailureReason = failureReason
            return it
        }
        if (hadFile || bak.exists()) {
            // Основной и резервный файлы есть, но не читаются: данные не восстановлены.
            loadFailed = true
            loadFailureReason = failureReason
            val reason = failureReason ?: "причина неизвестна"
            if (reason.startsWith("keystore-key-lost")) {
                VpnController.log("[store] ВНИМАНИЕ: ключ шифрования потерян системой — старые данные расшифровать невозможно")
            } else {
                VpnController.log("[store] ВНИМАНИЕ: данные подписки не восстановлены ($reason)")
            }
            // There is no backup to restore here, and the next persist() will overwrite the main
            // file. Copying it to .corrupt first is the only way its bytes are kept.
            runCatching { if (hadFile) f.copyTo(File(f.parentFile, f.name + ".corrupt"), true) }
            return AppData()
        }

        // Первый запуск — чистое хранилище.
        VpnController.log("[store] хранилище пустое (первый запуск)")
        return AppData()
    }

    /** Decodes an encrypted user-data file, or returns null when it is missing or unreadable.
     *  On a failure with a known reason (SecureStore category, or json-<ExceptionName>) the reason
     *  is passed to [onFailure]. */
    private fun decode(f: File, onFailure: (String) -> Unit = {}): AppData? {
        var data: AppData? = null
        try {
            var reason: String? = null
            val plain = SecureStore.decryptFromFile(f) { reason = it }
            if (plain == null) {
                // Без причины (например, файла нет) — это не сбой, ничего не сообщаем.
                reason?.let {
                    VpnController.log("[store] ${f.name}: не расшифровать — $it")
                    onFailure(it)
                }
            } else {
                data = json.decodeFromString(AppData.serializer(), String(plain, Charsets.UTF_8))
            }
        } catch (e: Exception) {
            VpnController.log("[store] ${f.name}: не разобрать — ${e.javaClass.simpleName}")
            onFailure("json-${e.javaClass.simpleName}")
        }
        return data
    }

    /**
     * This updates the flow only; nothing is written to disk.
     */
    private fun mem(d: AppData) { _data.value = d }

    private fun writeFile(d: AppData) {
        try {
            val s = json.encodeToString(AppData.serializer(), d)
            SecureStore.encryptToFile(file, s.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            VpnController.log("[store] НЕ УДАЛОСЬ сохранить данные: ${e.javaClass.simpleName}: ${e.message}")
            Log.e("Welnovex", "AppStore write failed", e)
        }
    }
    /**
     * Memory is updated before the write. If writeFile fails, the new state stays in memory, is
     * only logged, and is not on disk.
     */
    private fun persist(d: AppData) { mem(d); writeFile(d) }

    // -- selectors --
    fun selectedServer(): ServerProfile? {
        val d = _data.value
        // This falls back to the first server when the selected id is null or not in the list. It
        // returns null only when there are no servers.
        return d.servers.find { it.id == d.selectedServerId } ?: d.servers.firstOrNull()
    }
    fun serversForSub(subId: String): List<ServerProfile> =
        _data.value.servers.filter { it.sourceSubscriptionId == subId }

    // -- mutations --
    fun setSelected(id: String) = synchronized(lock) { persist(_data.value.copy(selectedServerId = id)) }

    fun toggleFavorite(id: String) = synchronized(lock) {
        val d = _data.value
        val f = if (id in d.favoriteServerIds) d.favoriteServerIds - id else d.favoriteServerIds + id
        persist(d.copy(favoriteServerIds = f))
    }

    fun setRouting(routing: RoutingSettings) = synchronized(lock) { persist(_data.value.copy(routing = routing)) }

    fun setNotificationControls(on: Boolean) = synchronized(lock) {
        persist(_data.value.copy(notificationControls = on))
    }

    fun setXrayLogLevel(level: XrayLogLevel) = synchronized(lock) {
        persist(_data.value.copy(xrayLogLevel = level))
    }

    fun setNetwork(network: NetworkSettings) = synchronized(lock) { persist(_data.value.copy(network = network)) }

    // Only non-blank and only when it actually changes.
    fun setReportToken(token: String) = synchronized(lock) {
        val t = token.trim()
        val d = _data.value
        // Blank or unchanged tokens cause no write.
        if (t.isNotEmpty() && t != d.reportToken) persist(d.copy(reportToken = t))
    }

    // Only non-blank and only when it actually changes. Returns true when it changed.
    fun setAnnouncementToken(token: String): Boolean = synchronized(lock) {
        val t = token.trim()
        val d = _data.value
        if (t.isEmpty() || t == d.announcementToken) return false
        persist(d.copy(announcementToken = t))
        true
    }

    /** Добавляет или убирает пакет в списке split-tunnel для `mode`: при .INCLUDE меняет
     *  `includedApps`, иначе — `excludedApps`. По умолчанию — активный режим. */
    fun setSplitApp(pkg: String, selected: Boolean, mode: SplitTunnelMode = _data.value.splitTunnelMode) = synchronized(lock) {
        val d = _data.value
        val cur = d.splitApps(mode).toMutableSet()
        if (selected) cur.add(pkg) else cur.remove(pkg)
        persist(if (mode == SplitTunnelMode.INCLUDE) d.copy(includedApps = cur) else d.copy(excludedApps = cur))
    }

    /** Clears the split-tunnel list for `mode` (the active mode by default). */
    fun clearSplitApps(mode: SplitTunnelMode = _data.value.splitTunnelMode) = synchronized(lock) {
        val d = _data.value
        // When the list is already empty, nothing is written.
        if (d.splitApps(mode).isEmpty()) return@synchronized
        persist(if (mode == SplitTunnelMode.INCLUDE) d.copy(includedApps = emptySet())
        else d.copy(excludedApps = emptySet()))
    }

    /** Переключает активный режим сплит-туннеля. */
    fun setSplitTunnelMode(mode: SplitTunnelMode) = synchronized(lock) {
        val d = _data.value
        // When the mode is unchanged, nothing is written.
        if (d.splitTunnelMode != mode) persist(d.copy(splitTunnelMode = mode))
    }

    fun addSubscription(sub: Subscription, servers: List<ServerProfile>, announce: String? = null, subInfo: SubscriptionInfo? = null, action: SubscriptionAction? = null) = synchronized(lock) {
        val d = _data.value
        // Subscriptions with the same id or the same source are replaced, together with their servers.
        val releasedIds = d.subscriptions
            .filter { it.id == sub.id || SubscriptionDedupe.sameSource(it.url, sub.url) }
            .mapTo(mutableSetOf()) { it.id } + sub.id
        val subs = d.subscriptions.filterNot { it.id in releasedIds } +
                sub.copy(updatedAt = System.currentTimeMillis(), serverCount = servers.size,
                    announceText = announce, info = subInfo, action = action)
        val list = d.servers.filterNot { it.sourceSubscriptionId in releasedIds } + servers
        persist(d.copy(subscriptions = subs, servers = list,
            selectedServerId = if (list.any { it.id == d.selectedServerId }) d.selectedServerId
            else servers.firstOrNull()?.id ?: list.firstOrNull()?.id))
    }

    /** merge-refresh: match by endpointKey so reordering/renames preserve the stable server id. */
    fun updateSubscription(
        subId: String,
        fresh: List<ServerProfile>,
        announce: String? = null,
        subInfo: SubscriptionInfo? = null,
        action: SubscriptionAction? = null
    ) = synchronized(lock) {
        val d = _data.value
        val existing = d.servers.filter { it.sourceSubscriptionId == subId }
        val byKey = existing.associateBy { it.endpointKey }
        // Repeated endpoints in the payload are dropped; the first occurrence wins.
        val seen = HashSet<String>()
        val merged = ArrayList<ServerProfile>()
        fresh.forEach { fr ->
            val item = fr.copy(sourceSubscriptionId = subId)
            // A later entry with an already seen endpointKey is skipped.
            if (!seen.add(item.endpointKey)) return@forEach
            val old = byKey[item.endpointKey]
            // A matched server keeps its old id, so a selection or favorite pointing at it
            // survives a rename or reorder.
            merged += if (old != null) item.copy(
                id = old.id,
                latencyMs = item.latencyMs ?: old.latencyMs, // keep the previous latency if the fresh entry has none
            ) else item
        }
        // When the payload is empty, nothing changes, including updatedAt and serverCount.
        if (merged.isEmpty()) return@synchronized // empty payload: keep the existing list
        val servers = d.servers.filter { it.sourceSubscriptionId != subId } + merged
        val subs = d.subscriptions.map { s ->
            if (s.id == subId) s.copy(updatedAt = System.currentTimeMillis(), serverCount = merged.size,
                announceText = announce ?: s.announceText,
                info = subInfo ?: s.info,
                action = action) else s
        }
        persist(d.copy(subscriptions = subs, servers = servers,
            selectedServerId = if (servers.any { it.id == d.selectedServerId }) d.selectedServerId else servers.firstOrNull()?.id))
    }

    /** Marks the given servers as being pinged; in memory only. */
    fun beginPing(serverIds: Set<String>) = synchronized(lock) {
        val d = _data.value
        // These ping updates stay in memory until flushPing() writes them.
        mem(d.copy(servers = d.servers.map { if (it.id in serverIds) it.copy(pinging = true) else it }))
    }

    /** Stores one measured result in memory only and clears the server's pinging flag.
     *  [checkedAtMs] is the time of the measurement (now when null); `kind` tells its source. */
    fun setPingResult(serverId: String, ms: Int, checkedAtMs: Long? = null, kind: String? = null) = synchronized(lock) {
        val now = System.currentTimeMillis()
        val d = _data.value
        mem(d.copy(servers = d.servers.map {
            if (it.id == serverId) it.copy(latencyMs = ms, latencyKind = kind, pinging = false, latencyAt = checkedAtMs ?: now) else it
        }))
    }

    fun endPing() = synchronized(lock) {
        val d = _data.value
        // A new state is emitted only when at least one server is still marked as pinging.
        if (d.servers.any { it.pinging }) mem(d.copy(servers = d.servers.map { if (it.pinging) it.copy(pinging = false) else it }))
    }

    /** Writes the current in-memory state to disk. */
    fun flushPing() = synchronized(lock) { writeFile(_data.value) }

    fun deleteSubscription(subId: String) = synchronized(lock) {
        val d = _data.value
        // The selection is kept only if that server remains; otherwise it moves to the first
        // remaining server, or null.
        val servers = d.servers.filter { it.sourceSubscriptionId != subId }
        persist(
            d.copy(
                subscriptions = d.subscriptions.filter { it.id != subId },
                servers = servers,
                selectedServerId = if (servers.any { it.id == d.selectedServerId }) d.selectedServerId
                else servers.firstOrNull()?.id,
            )
        )
    }
}
