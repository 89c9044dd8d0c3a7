package ru.welnovex.connect.mvp

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.welnovex.connect.mvp.announce.AnnouncementCenter
import ru.welnovex.connect.mvp.config.XrayConfigBuilder
import ru.welnovex.connect.mvp.data.AppInfo
import ru.welnovex.connect.mvp.data.toImageBitmap
import ru.welnovex.connect.mvp.diag.ErrorReportContext
import ru.welnovex.connect.mvp.model.AppData
import ru.welnovex.connect.mvp.model.NetworkSettings
import ru.welnovex.connect.mvp.model.RoutingSettings
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.model.SplitTunnelMode
import ru.welnovex.connect.mvp.model.Subscription
import ru.welnovex.connect.mvp.model.XrayLogLevel
import ru.welnovex.connect.mvp.net.PingManager
import ru.welnovex.connect.mvp.net.TvPairingClient
import ru.welnovex.connect.mvp.net.UpdateChecker
import ru.welnovex.connect.mvp.security.SubscriptionVerifier
import ru.welnovex.connect.mvp.store.AppStore
import ru.welnovex.connect.mvp.sub.Crypt5
import ru.welnovex.connect.mvp.sub.GeoAssets
import ru.welnovex.connect.mvp.sub.SubscriptionFetcher
import ru.welnovex.connect.mvp.util.HwidProvider
import ru.welnovex.connect.mvp.vpn.WelnovexVpnService
import ru.welnovex.connect.mvp.work.SubscriptionRefreshWorker
import ru.welnovex.connect.xray.Xray

/**
 * Single ViewModel owning global app state.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * AppStore is initialised first because checkForUpdate below reads AppStore.data. GeoAssets
     * must be initialised before its assetPath is handed to Xray.
     */
    init {
        AppStore.init(app)
        GeoAssets.init(app)
        Xray.setAssetPath(GeoAssets.assetPath)
        // Automatic update check on start; throttled by UpdateChecker.shouldAutoCheck().
        checkForUpdate(manual = false)
        // Schedule the background subscription refresh.
        SubscriptionRefreshWorker.schedule(app)
    }

    /** The app's version name, which UpdateChecker.check is given too. */
    val appVersion: String get() = BuildConfig.VERSION_NAME

    /** Short device hardware id. */
    fun deviceId(): String = HwidProvider.short(getApplication())

    val data: StateFlow<AppData> = AppStore.data

    /** Non-null when a newer version was detected. Cleared on dismiss. */
    private val _update = MutableStateFlow<UpdateChecker.UpdateInfo?>(null)
    val update: StateFlow<UpdateChecker.UpdateInfo?> = _update.asStateFlow()

    /**
     * Checks for a newer version.
     *
     * @param manual true when triggered by the user; only then is [onNoUpdate]
     *   called when no update is available. Automatic checks are throttled by
     *   [UpdateChecker.shouldAutoCheck], unless a subscription is present and no
     *   report token has been stored yet.
     *
     * The result also carries the report token and the announcement token,
     * which are persisted here.
     */
    fun checkForUpdate(manual: Boolean, onNoUpdate: () -> Unit = {}) {
        val ctx = getApplication<Application>()
        val now = System.currentTimeMillis()
        // Both flags are read once, before the coroutine starts, so the gate below uses the state
        // at call time.
        val hadToken = !AppStore.data.value.reportToken.isNullOrBlank()
        val hadSub = ErrorReportContext.subscriptionUuid() != null

        // Runs when the user asked, or when a subscription exists but no report token has been
        // stored yet (this bypasses the throttle), or when the throttle allows an automatic check.
        if (!(manual || (!hadToken && hadSub) || UpdateChecker.shouldAutoCheck(ctx, now))) return

        viewModelScope.launch {
            val info = UpdateChecker.check(
                ctx,
                BuildConfig.VERSION_NAME,
                now,
                ErrorReportContext.subscriptionUuid()
            )
            // Tokens are persisted even when no update is available.
            info?.reportToken?.let { AppStore.setReportToken(it) }
            // Persist the announcement token; wake the announcement center when it changed.
            info?.announcementToken?.let {
                if (AppStore.setAnnouncementToken(it)) AnnouncementCenter.wakeUp()
            }
            // A null result counts as "no update", so a manual check still gets onNoUpdate.
            if (info?.updateAvailable == true) {
                _update.value = info
            } else if (manual) {
                onNoUpdate()
            }
        }
    }

    /** Dismiss the pending update notice. */
    fun dismissUpdate() { _update.value = null }

    fun selectServer(id: String) = AppStore.setSelected(id)

    /**
     * Deletes every subscription, one at a time through the per-item delete.
     */
    fun deleteAllSubscriptions() {
        // The id list is taken once, before any delete runs.
        data.value.subscriptions.map { it.id }.forEach { AppStore.deleteSubscription(it) }
    }

    fun setRouting(routing: RoutingSettings) {
        AppStore.setRouting(routing)
        VpnController.log("Routing settings saved (merged into the active config on connect)")
    }

    /**
     * Toggle the control buttons on the VPN notification, log the change and
     * refresh the notification.
     */
    fun setNotificationControls(on: Boolean) {
        AppStore.setNotificationControls(on)
        VpnController.log("Управление из шторки: ${if (on) "включено" else "выключено"}")
        WelnovexVpnService.refreshNotification(getApplication())
    }

    /** Xray-core client-log verbosity. */
    fun setXrayLogLevel(level: XrayLogLevel) {
        AppStore.setXrayLogLevel(level)
        VpnController.log("Xray log level: ${level.value}")
    }

    /**
     * Save network + DNS settings. Takes effect on the next connect; when the
     * tunnel is up and the settings changed, a note is logged.
     */
    fun setNetwork(network: NetworkSettings) {
        val before = AppStore.data.value.network
        AppStore.setNetwork(network)
        VpnController.log(
            "Сеть и DNS: DNS ${network.dnsProvider.name.lowercase()}, IP ${network.effectiveQueryStrategy.xrayValue}, " +
                "QUIC ${network.quic.name.lowercase()}, IPv6 ${if (network.disableIPv6) "off" else "on"}, " +
                "MTU ${if (network.mtuAuto) "auto" else network.mtu.toString()}"
        )
        // Compares the whole settings object, so the note is logged only for a real change while
        // the tunnel is up.
        if (network != before && VpnController.state.value == VpnController.State.CONNECTED) {
            VpnController.log("Изменение вступит в силу при следующем подключении")
        }
    }

    /**
     * Shown when a pasted link cannot be decrypted or its signature does not verify.
     */
    private fun rejectInvalidLink() {
        Toast.makeText(
            getApplication(),
            "Ссылка недействительна. Получите подписку через официальный бот или личный кабинет.",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Add a subscription from a pasted link; the name is auto-derived.
     */
    fun addSubscriptionFromLink(link: String) {
        // A blank name becomes "Подписка" in addSubscription.
        addSubscription(name = "", url = link)
    }

    fun addSubscription(name: String, url: String) {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) {
            VpnController.log("Add subscription: empty URL")
            return
        }
        // The decrypted URL is used only for the domain and signature checks. The stored
        // subscription keeps the pasted text (trimmed), not openUrl.
        val openUrl = if (Crypt5.isCrypt5(trimmed)) {
            try {
                Crypt5.decrypt(trimmed)
            } catch (e: Exception) {
                VpnController.log(
                    "Добавление отклонено: не удалось расшифровать crypt5 (${e.javaClass.simpleName})"
                )
                rejectInvalidLink()
                return
            }
        } else {
            trimmed
        }
        // The check runs on the decrypted URL, so a crypt5 link must decrypt to a provider URL.
        if (!isWelnovexUrl(openUrl)) {
            VpnController.log("Добавление отклонено: ссылка не с домена vpn-provider.example")
            Toast.makeText(
                getApplication(),
                "Ссылка должна быть с домена vpn-provider.example",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Verify the signature on the URL; unsigned links are rejected.
        if (!SubscriptionVerifier.verify(openUrl)) {
            VpnController.log("Добавление отклонено: ссылка не подписана ExampleVPN")
            rejectInvalidLink(); return
        }

        val finalName = name.ifBlank { "Подписка" }
        // A failed fetch below leaves nothing stored, because AppStore.addSubscription is only
        // reached after a successful fetch.
        val sub = Subscription(name = finalName, url = trimmed)
        viewModelScope.launch {
            busy.value = true
            VpnController.log("Fetching subscription «${sub.name}» …")
            try {
                val result = SubscriptionFetcher.fetch(sub, getApplication())
                result.errors.forEach { VpnController.log("[sub] $it") }
                AppStore.addSubscription(
                    sub,
                    result.servers,
                    announce = result.announce,
                    subInfo = result.subInfo,
                    action = result.action,
                )
                VpnController.log(
                    "Subscription «${sub.name}»: ${result.servers.size} server(s) loaded"
                )
                // The subscription is stored even with zero servers; only the toast is skipped.
                if (result.servers.isNotEmpty()) {
                    Toast.makeText(getApplication(), "Подписка добавлена", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                VpnController.log(
                    "Add subscription FAILED: ${e.javaClass.simpleName}: ${e.message}"
                )
            } finally {
                busy.value = false
            }
        }
    }

    /**
     * True iff [url]'s host is the provider domain or a subdomain of it.
     * Case-insensitive on the host; any other domain is rejected.
     */
    private fun isWelnovexUrl(url: String): Boolean {
        val host = runCatching { Uri.parse(url.trim()).host }.getOrNull() ?: return false
        val h = host.lowercase()
        return h == "vpn-provider.example" || h.endsWith(".vpn-provider.example")
    }

    /**
     * Toggle the favourite state of a server.
     */
    fun toggleFavorite(serverId: String) {
        AppStore.toggleFavorite(serverId)
    }

    fun updateSubscription(subId: String, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        val sub = data.value.subscriptions.firstOrNull { it.id == subId }
        // Reports synchronously, without touching _isRefreshing.
        if (sub == null) { onResult(false, "подписка не найдена"); return }
        viewModelScope.launch {
            _isRefreshing.value = true
            VpnController.log("Updating subscription «${sub.name}» …")
            var ok = false
            var reason = "неизвестно"
            try {
                val result = SubscriptionFetcher.fetch(sub, getApplication())
                result.errors.forEach { VpnController.log("[sub] $it") }
                // An empty result leaves the stored servers untouched and ok stays false.
                if (result.servers.isEmpty()) {
                    reason = result.errors.firstOrNull() ?: "пустой ответ сервера"
                    VpnController.log("Update «${sub.name}»: empty/failed — keeping old servers")
                } else {
                    // Placeholders are excluded. Example: 5 servers with 2 placeholders gives real
                    // = 3.
                    val real = result.servers.count { !it.isPlaceholder }
                    AppStore.updateSubscription(
                        subId,
                        result.servers,
                        announce = result.announce,
                        subInfo = result.subInfo,
                        action = result.action,
                    )
                    VpnController.log(
                        "Subscription «${sub.name}» updated: ${result.servers.size} server(s), $real real"
                    )
                    val need = GeoAssets.missingForSubscription(
                        result.servers.mapNotNull { it.xrayConfig }
                    )
                    // ok is true only when there is at least one real server and no geo file is
                    // missing. Servers are saved in all three branches.
                    if (real > 0 && need.isNotEmpty()) {
                        VpnController.log(
                            "[sub] обновление НЕПОЛНОЕ: правила подписки требуют ${need.joinToString(", ")}, скачать не удалось"
                        )
                        reason =
                            "серверы обновлены, но гео-файлы (${need.joinToString(", ")}) не скачались — подключение может не работать"
                    } else if (real <= 0) {
                        reason = "только заглушки (лимит устройств/блок)"
                    } else {
                        reason = "${real} серверов"
                        ok = true
                    }
                }
            } catch (e: Exception) {
                reason = "${e.javaClass.simpleName}: ${e.message}"
                VpnController.log("Update FAILED: $reason")
            } finally {
                _isRefreshing.value = false
                onResult(ok, reason)
            }
        }
    }

    fun deleteSubscription(subId: String) {
        // The name is looked up before the delete so the log can show it. The log falls back to
        // the id when the subscription is not found.
        val sub = data.value.subscriptions.firstOrNull { it.id == subId }
        AppStore.deleteSubscription(subId)
        VpnController.log("Deleted subscription «${sub?.name ?: subId}»")
    }

    /**
     * Local SOCKS port to ping through when [server] is the selected server
     * and the VPN is connected; null otherwise.
     */
    private fun liveSocksPortFor(server: ServerProfile): Int? {
        // Only the selected server, while connected, is pinged through the local port. Every other
        // server gets null.
        return if (VpnController.state.value == VpnController.State.CONNECTED &&
            server.id == data.value.selectedServerId
        ) {
            XrayConfigBuilder.SOCKS_PORT
        } else {
            null
        }
    }

    /**
     * Send the first subscription's URL to a TV identified by the pairing
     * [code]; reports an error when there is no subscription.
     */
    fun sendSubscriptionToTv(code: String, onResult: (TvPairingClient.SendResult) -> Unit) {
        // Only the first subscription is sent. A missing URL is reported as NetworkError.
        val sub = data.value.subscriptions.firstOrNull()
        val url = sub?.url
        if (url.isNullOrBlank()) {
            onResult(TvPairingClient.SendResult.NetworkError("Нет активной подписки"))
            return
        }
        viewModelScope.launch { onResult(TvPairingClient.send(code, url)) }
    }

    // -- pings ---------------------------------------------------------------

    fun pingOne(server: ServerProfile) =
        PingManager.pingOne(server, liveSocksPortFor(server)) { VpnController.log(it) }

    /**
     * The port lookup is passed as a function, so it is evaluated per server.
     */
    fun pingAll() =
        PingManager.pingAll(
            data.value.servers,
            liveSocksPortFor = ::liveSocksPortFor
        ) { VpnController.log(it) }

    fun cancelPing() = PingManager.cancelAll()

    // -- installed apps for split tunnel -------------------------------------

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing = _isRefreshing.asStateFlow()

    val busy = MutableStateFlow(false)
    private val _installedApps = MutableStateFlow<List<AppInfo>>(emptyList())
    val installedApps: StateFlow<List<AppInfo>> = _installedApps.asStateFlow()

    @Volatile private var appsLoadStarted = false
    private val _appsLoaded = MutableStateFlow(false)
    val appsLoaded: StateFlow<Boolean> = _appsLoaded.asStateFlow()

    fun loadInstalledApps(pm: PackageManager) {
        // Runs at most once per ViewModel because the flag is never reset. Apps installed later do
        // not appear until a new ViewModel is created.
        if (appsLoadStarted) return
        appsLoadStarted = true
        viewModelScope.launch(Dispatchers.IO) {
            // System apps and this app itself are dropped. Any app whose label or icon throws is
            // skipped. The list is sorted by label, case-insensitively.
            val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                .filter {
                    (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 && it.packageName != getApplication<Application>().packageName
                }
                .mapNotNull {
                    try {
                        AppInfo(
                            packageName = it.packageName,
                            label = pm.getApplicationLabel(it).toString(),
                            icon = pm.getApplicationIcon(it).toImageBitmap()
                        )
                    } catch (_: Exception) { null }
                }
                .sortedBy { it.label.lowercase() }
            // The list is published before appsLoaded becomes true.
            _installedApps.value = apps
            _appsLoaded.value = true
        }
    }

    /** Toggle a package in the given split tunnel mode. */
    fun toggleSplitApp(packageName: String, selected: Boolean, mode: SplitTunnelMode) {
        AppStore.setSplitApp(packageName, selected, mode)
    }

    /** Switch the split tunnel mode. */
    fun setSplitTunnelMode(mode: SplitTunnelMode) {
        AppStore.setSplitTunnelMode(mode)
    }

    fun clearSplitApps(mode: SplitTunnelMode) {
        AppStore.clearSplitApps(mode)
    }

    /**
     * PingManager.cancelAll stops every running ping, not only those started here.
     */
    override fun onCleared() {
        // Stop any running pings.
        PingManager.cancelAll()
        super.onCleared()
    }
}
