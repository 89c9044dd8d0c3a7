/*
 * Runs a foreground VPN service that brings up the tunnel in a fixed order: it builds and
 * validates a core config from the selected server and settings, starts the Xray core with its
 * local SOCKS port, establishes the TUN with VpnService.Builder, and starts a TUN→SOCKS bridge fed
 * with the TUN descriptor. Connect requests run on a single-thread connect executor and stops run
 * on a separate stop executor. A generation counter lets a newer request cancel an older one, and
 * coreLock serialises every bring-up and teardown. While connected, a tunnel monitor, an optional
 * Hysteria2 probe and screen/unlock broadcasts can start recovery. Recovery reconnects to the same
 * server with backoff, then fails over to other servers of the same subscription, then retries
 * periodically. The flags userIntendedConnected and abortRequested are polled at checkpoints, so a
 * disconnect or revoke cuts long waits short.
 */
package ru.welnovex.connect.mvp.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import hev.htproxy.TProxyService

import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.welnovex.connect.mvp.MainActivity
import ru.welnovex.connect.mvp.R
import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.config.XrayConfigBuilder
import ru.welnovex.connect.mvp.diag.ErrorReportContext
import ru.welnovex.connect.mvp.diag.ErrorReporter
import ru.welnovex.connect.mvp.diag.Severity
import ru.welnovex.connect.mvp.model.NetworkSettings
import ru.welnovex.connect.mvp.model.ProxyProtocol
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.model.SplitTunnelMode
import ru.welnovex.connect.mvp.model.displayName
import ru.welnovex.connect.mvp.net.PingEngine
import ru.welnovex.connect.mvp.net.PingManager
import ru.welnovex.connect.mvp.store.AppStore
import ru.welnovex.connect.mvp.sub.GeoAssets
import ru.welnovex.connect.mvp.sub.GeoAvailability
import ru.welnovex.connect.mvp.sub.SubscriptionFetcher
import ru.welnovex.connect.mvp.util.Redact
import ru.welnovex.connect.xray.Xray
import ru.welnovex.connect.mvp.util.ServiceUrl

class WelnovexVpnService : VpnService() {

    /**
     * Set to true by a disconnect, by stopEverything and by a final revoke, and reset to false
     * only when a new connect command is accepted. abortCheckpoint, sleepInterruptibly,
     * verifyEgressViaSocks and attemptConnect poll it to abandon work in progress.
     */
    @Volatile private var abortRequested = false

    /**
     * Guards every start and stop of the core, TUN and bridge: connect, attemptConnect,
     * withCoreLock callers, the onDestroy teardown and stopEverything. stopEverything takes it
     * with a timed tryLock.
     */
    private val coreLock = ReentrantLock()

    /**
     * Runs block while holding coreLock and returns its value. The lock is released even if block
     * throws. Recovery coroutines use it to tear down under the same lock as connect.
     */
    private fun <T> withCoreLock(block: () -> T): T {
        coreLock.lock()
        try {
            return block()
        } finally {
            coreLock.unlock()
        }
    }

    /**
     * connect and attemptConnect catch this separately from other failures. A user abort is
     * therefore logged and torn down without an error report or the ERROR state.
     */
    private class AbortedByUser(where: String) :
        Exception("отключение по запросу пользователя ($where)")

    /**
     * Throws if a stop was requested or the user no longer wants a connection. where only labels
     * the message, so the log shows which stage was cut short.
     */
    private fun abortCheckpoint(where: String) {
        if (abortRequested || !userIntendedConnected) throw AbortedByUser(where)
    }

    /**
     * Descriptor of the established TUN, or null when no interface is open. bringUp writes it and
     * closeTun clears it.
     */
    @Volatile private var tun: ParcelFileDescriptor? = null
    /**
     * True between TProxyStartService and a successful stop path, so tearDownCore only stops a
     * bridge that was actually started.
     */
    @Volatile private var bridgeStarted = false

    /**
     * Health monitor started by startMonitor after a successful bring-up. Its callbacks feed
     * triggerRecovery and requestReconnectIfNeeded.
     */
    @Volatile private var monitor: TunnelMonitor? = null

    /**
     * Present only while a Hysteria2 server is connected.
     */
    @Volatile private var hy2Probe: Hy2HealthProbe? = null

    /**
     * Screen/unlock receiver. A non-null value marks it as registered, which makes
     * registerTriggerReceiver idempotent.
     */
    @Volatile private var triggerReceiver: android.content.BroadcastReceiver? = null

    /**
     * The user's wish to be connected. It becomes true on an accepted connect command. It becomes
     * false on disconnect, on a sticky restart loop, on a foreground failure, on a final revoke
     * and in stopEverything. Recovery, retries and reconnect triggers do nothing while it is
     * false.
     */
    @Volatile private var userIntendedConnected = false
    /**
     * Lets only one runRecovery run at a time. It is cleared in runRecovery's finally, in
     * cancelRecovery and before each scheduled retry.
     */
    @Volatile private var recovering = false
    @Volatile private var retryJob: Job? = null
    @Volatile private var recoveryJob: Job? = null

    /**
     * Separate from connectExecutor, so a queued stop does not wait in line behind a long connect.
     * stopEverything then competes for coreLock itself, with a timeout.
     */
    private val stopExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "welnovex-stop").apply { isDaemon = true }
    }

    /**
     * Consulted with the action kind and the current time. A rejected press is logged and ignored.
     * The window is USER_ACTION_WINDOW_MS, and the gate is reset once a stop finishes.
     */
    private val actionGate = UserActionGate(USER_ACTION_WINDOW_MS)

    /**
     * Runs connect requests one at a time in arrival order. onDestroy also queues its teardown
     * here.
     */
    private val connectExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "welnovex-connect").apply { isDaemon = true }
    }

    /**
     * Generation counter. Each accepted connect and each queued stop increments it, and a task
     * whose captured number no longer matches has been superseded. Example: connect captures 5,
     * then the user taps disconnect and the counter becomes 6, so connect(5) sees 5 ≠ 6 and
     * returns without doing anything.
     */
    private val connectSeq = AtomicInteger(0)

    /**
     * Launches refreshGeoAssets for the first subscription on recoveryScope. The compareAndSet on
     * geoRefreshInFlight prevents a second launch while the flag is set. Without any subscription
     * it only logs.
     */
    private fun refreshGeoAssetsAsync() {
        val sub = AppStore.data.value.subscriptions.firstOrNull()
        if (sub == null) {
            VpnController.log("geodata: нет подписки — скачать гео-файлы неоткуда")
            return
        }
        if (!geoRefreshInFlight.compareAndSet(false, true)) return
        recoveryScope.launch { refreshGeoAssets(sub) }
    }

    /**
     * Uses the IO dispatcher with a SupervisorJob, so one failing job does not cancel the others.
     * It is cancelled only in onDestroy when the user no longer wants a connection.
     */
    private val recoveryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * tryAcquire with the current time gates forced reconnects from triggers, using a window of
     * RECONNECT_DEBOUNCE_MS. cancelRecovery resets it.
     */
    private val reconnectDebouncer = ReconnectDebouncer(RECONNECT_DEBOUNCE_MS)

    /**
     * elapsedRealtime at the last successful TUN establish, or 0 if none. onRevoke uses it to
     * measure the time since establish.
     */
    @Volatile private var establishedAt = 0L

    /**
     * elapsedRealtime when the TUN last closed or establish() last returned null. awaitTunSettled
     * waits relative to it, and 0 means no wait.
     */
    @Volatile private var tunClosedAt = 0L

    /**
     * Set only by the forced close in stopEverything. It selects the longer TUN_SETTLE_FORCED_MS
     * settle time, and the next successful establish clears it.
     */
    @Volatile private var tunClosedForcibly = false

    /**
     * MTU of the current TUN. hevConfig reads it, so bringUp assigns it before writing the bridge
     * config.
     */
    @Volatile private var activeMtu = NetworkSettings.DEFAULT_MTU_AUTO

    /**
     * Kept current by the trigger receiver and read by the Hysteria2 probe through its interactive
     * lambda.
     */
    @Volatile private var screenOn = true

    /**
     * Reused when the service re-enters the foreground and for ACTION_REFRESH_NOTIFICATION.
     */
    private var lastNotificationText: String = "Welnovex Connect"

    /**
     * Creates the channel before any startForeground call. The trigger receiver is registered once
     * per service instance here.
     */
    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // Состояние экрана нужно HY2-пробнику; если узнать его не удалось, считаем экран включённым.
        screenOn = try {
            getSystemService(PowerManager::class.java)?.isInteractive ?: true
        } catch (e: Exception) { true }
        registerTriggerReceiver()
    }

    /**
     * goForeground runs first on every command. If it fails, the service has already stopped
     * itself, so nothing else runs. Only ACTION_DISCONNECT and ACTION_REFRESH_NOTIFICATION are
     * handled specially. Any other action, including ACTION_CONNECT and a null intent, falls
     * through to the connect path.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!goForeground()) return START_NOT_STICKY

        // A null intent is a system restart of the sticky service. Such restarts are counted, and
        // unless they are looping they continue into a normal connect.
        if (intent == null && stickyRestartLooping()) return START_NOT_STICKY

        when (intent?.action) {
            ACTION_DISCONNECT -> {
                // A repeated disconnect within the gate window is dropped here, before any state
                // changes.
                if (!actionGate.accept(UserActionGate.Action.DISCONNECT, SystemClock.elapsedRealtime())) {
                    VpnController.log("Отключение уже выполняется — повторное нажатие проигнорировано")
                    return START_NOT_STICKY
                }
                // Nothing is open and the state is already idle, so the state is settled and the
                // service stops without queueing a full stop.
                val live = VpnController.state.value
                if (tun == null && !bridgeStarted && (live == VpnController.State.DISCONNECTED || live == VpnController.State.DISCONNECTING)) {
                    VpnController.log("Отключение: туннеля нет — нечего останавливать")
                    VpnController.setState(VpnController.State.DISCONNECTED)
                    actionGate.reset()
                    safely("noop-disconnect:stopSelf") { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
                    return START_NOT_STICKY
                }
                // The flags flip before the stop is queued, so a connect in progress fails at its
                // next checkpoint and its interruptible sleeps end early.
                userIntendedConnected = false
                abortRequested = true
                cancelRecovery()
                VpnController.setState(VpnController.State.DISCONNECTING)
                updateNotification("Отключение…")
                queueStopEverything()
                return START_NOT_STICKY
            }
            ACTION_REFRESH_NOTIFICATION -> {
                updateNotification(lastNotificationText)
                return START_STICKY
            }
        }

        // A repeated connect within the window is dropped. START_STICKY is still returned because
        // the earlier connect stays in effect.
        if (!actionGate.accept(UserActionGate.Action.CONNECT, SystemClock.elapsedRealtime())) {
            VpnController.log("Подключение уже запускается — повторное нажатие проигнорировано")
            return START_STICKY
        }
        userIntendedConnected = true
        abortRequested = false
        cancelRecovery()
        updateNotification("Подключение…")
        // Captures the generation this connect belongs to. Any later stop or connect invalidates
        // it before it runs.
        val generation = connectSeq.incrementAndGet()
        connectExecutor.execute { connect(generation) }
        return START_STICKY
    }

    /**
     * Counts sticky restarts in a window held in the companion, so the count survives recreation
     * of the service object within the process. The window restarts when more than 60 s have
     * passed since its start, not since the last restart. Example: a fourth null-intent restart
     * within 60 s of the window start gives count 4 > 3, so the service reports the loop, sets
     * ERROR and stops.
     */
    private fun stickyRestartLooping(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // The counters are static, so the lock is taken on the class rather than on this instance.
        val looping = synchronized(WelnovexVpnService::class.java) {
            if (now - stickyRestartWindowStart > STICKY_RESTART_WINDOW_MS) {
                stickyRestartWindowStart = now
                stickyRestartCount = 0
            }
            stickyRestartCount += 1
            stickyRestartCount > STICKY_RESTART_LIMIT
        }
        if (!looping) {
            VpnController.log("Перезапуск сервиса системой (START_STICKY), ${stickyRestartCount}/$STICKY_RESTART_LIMIT")
            return false
        }
        VpnController.log("Система перезапускает сервис по кругу — останавливаюсь, подключитесь вручную")
        ErrorReporter.report(
            severity = Severity.ERROR,
            errorType = "StickyRestartLoop",
            message = "Сервис перезапускался $STICKY_RESTART_LIMIT+ раз за минуту — остановлен"
        )
        userIntendedConnected = false
        VpnController.setError("Система выгружает VPN-сервис. Отключите оптимизацию батареи для приложения и подключитесь заново.")
        VpnController.setState(VpnController.State.ERROR)
        queueStopEverything()
        return true
    }

    /**
     * Posts minimalNotification as the foreground notification. Any Throwable is reported, moves
     * the state to ERROR, stops the service and yields false.
     */
    private fun goForeground(): Boolean {
        return try {
            startForeground(NOTIF_ID, minimalNotification(lastNotificationText))
            true
        } catch (e: Throwable) {
            VpnController.log("Не удалось перейти в foreground: ${e.javaClass.simpleName}: ${e.message}")
            Log.e("Welnovex", "startForeground failed", e)
            ErrorReporter.report(Severity.ERROR, e.javaClass.simpleName,
                "startForeground не выполнен: ${e.message ?: e.javaClass.simpleName}",
                ErrorReportContext.logExcerpt(e.stackTraceToString()))
            userIntendedConnected = false
            VpnController.setError("Система не дала запустить VPN в фоне. Откройте приложение и повторите.")
            VpnController.setState(VpnController.State.ERROR)
            safely("goForeground:stopSelf") { stopSelf() }
            false
        }
    }

    /**
     * Incrementing first invalidates any queued or running connect. When the task runs it checks
     * again. Example: the stop captures 7, the user taps connect and the counter becomes 8, so the
     * stop task sees 8 ≠ 7 and skips.
     */
    private fun queueStopEverything() {
        val generation = connectSeq.incrementAndGet()
        stopExecutor.execute {
            if (generation != connectSeq.get()) {
                VpnController.log("Остановка отменена — поступил новый запрос на подключение")
                return@execute
            }
            stopEverything(generation)
        }
    }

    /**
     * Cancels both recovery and retry jobs, resets the debouncer and recovery status, and clears
     * recovering so a later triggerRecovery can start.
     */
    private fun cancelRecovery() {
        recovering = false
        recoveryJob?.cancel()
        recoveryJob = null
        retryJob?.cancel()
        retryJob = null
        reconnectDebouncer.reset()
        VpnController.setRecovery(VpnController.RecoveryStatus.NONE)
    }

    /**
     * Runs on connectExecutor under coreLock. It checks the generation and intent, resets the
     * revoke-storm counter, clears any leftover core, TUN or bridge, and then brings up without
     * the egress check. On a non-abort failure it reports the error, shows a user message and
     * stops with its own generation, so a newer request is not undone.
     */
    private fun connect(generation: Int): Unit = coreLock.withLock {
        // Более новый запрос (подключение или остановка) отменяет этот
        if (generation != connectSeq.get()) {
            VpnController.log("Запрос подключения устарел — пропущен (выбран другой сервер)")
            return
        }
        if (!userIntendedConnected) return
        revokeStorm.reset()
        tearDownCore()
        VpnController.setState(VpnController.State.CONNECTING)
        try {
            val up = bringUp(false)
            VpnController.setState(VpnController.State.CONNECTED)
            updateNotification("Подключено")
            startMonitor(up.server)
            // The egress result is only logged. It does not change the CONNECTED state.
            recoveryScope.launch { verifyEgressViaSocks() }
        } catch (e: AbortedByUser) {
            VpnController.log("Подключение прервано — ${e.message}")
            tearDownCore()
        } catch (e: Throwable) {
            VpnController.log("Connection failed: ${Redact.scrub(e.message ?: e.javaClass.simpleName)}")
            ErrorReporter.report(Severity.ERROR, e.javaClass.simpleName,
                "Не удалось установить соединение: ${e.message ?: e.javaClass.simpleName}",
                ErrorReportContext.logExcerpt(e.stackTraceToString()))
            VpnController.setState(VpnController.State.ERROR)
            VpnController.setError(userFacingReason(e))
            stopEverything(generation)
        }
    }

    /**
     * Maps the exception message to a user-facing text, and the first matching branch wins.
     * Example: "geodata missing: geosite.dat" gives what = "geosite.dat". Without ": ", the
     * default file list is shown. error() throws IllegalStateException, so the "no server
     * selected" text passes through unchanged.
     */
    private fun userFacingReason(e: Throwable): String {
        val raw = e.message ?: ""
        return when {
            raw.contains("geodata missing") -> {
                val what = raw.substringAfter(": ", "geoip.dat/geosite.dat")
                "Правила маршрутизации подписки требуют гео-файлы ($what), а скачать их не удалось. " +
                    "Пробуем ещё раз — повторите подключение через минуту."
            }
            raw.contains("already running") -> "Ядро ещё останавливалось — повторите подключение."
            raw.contains("не выдала VPN-интерфейс") -> "Система не успела освободить предыдущее VPN-подключение. Повторите через несколько секунд."
            raw.contains("not prepared", ignoreCase = true) -> "Система не выдала разрешение на VPN. Проверьте, что другой VPN выключен, и повторите."
            e is IllegalStateException && raw.contains("Сервер не выбран") -> raw
            else -> "Не удалось подключиться: ${raw.ifBlank { e.javaClass.simpleName }}"
        }
    }

    /**
     * egressOk is true whenever bringUp was called with verifyEgress = false.
     */
    private data class BringUpResult(val server: ServerProfile, val egressOk: Boolean)

    /**
     * Must run under coreLock after tearDownCore. The order is config build and validation, geo
     * checks, core start, TUN establish, bridge start and then the optional egress check. Any
     * failure throws and leaves the parts already started for the caller's next tearDownCore.
     */
    private fun bringUp(verifyEgress: Boolean = true): BringUpResult {
        Xray.setLogger(BringUpLogger())
        AppStore.init(applicationContext)
        val server = AppStore.selectedServer()
            ?: error("Сервер не выбран — добавьте подписку или выберите сервер")
        VpnController.log("Selected server: ${server.name}  [${server.protocol}]")
        VpnController.log("Endpoint: ${Redact.host(server.server)}")

        val data = AppStore.data.value
        /**
         * Passed to the config builder and logged afterwards if it is not empty.
         */
        val skipped = ArrayList<String>()
        GeoAssets.init(applicationContext)
        val geo = GeoAssets.availability()
        val network = data.network
        val outcome = XrayConfigBuilder.buildConfigDetailed(
            server, data.routing, data.xrayLogLevel, server.welnovexLocked, skipped, geo, network
        )
        val configJson = outcome.json
        for (note in XrayConfigBuilder.networkSettingsNotes(network, server.protocol)) {
            VpnController.log("[network] $note")
        }
        if (skipped.isNotEmpty()) {
            VpnController.log("[config] неиспользуемые inbound'ы подписки пропущены: ${skipped.joinToString(", ")}")
        }
        if (outcome.ignored.isNotEmpty()) {
            VpnController.log(
                "[routing] ${outcome.ignored.size} пользовательских правил уже покрыты конфигом подписки — пропущены"
            )
            outcome.ignored.forEach { VpnController.log("[routing] $it") }
        }
        XrayConfigBuilder.validate(configJson)

        Xray.setAssetPath(GeoAssets.assetPath)
        /**
         * User rules were switched off because geo files are absent. The connection still proceeds
         * with a warning banner, and a download is launched.
         */
        if (outcome.geoDisabled.isNotEmpty()) {
            val names = outcome.geoDisabled.joinToString(", ")
            VpnController.log("[routing] гео-файлы не загружены — временно отключены пользовательские правила: $names")
            val missing = geo.missingFiles().joinToString(", ")
            VpnController.setError(
                "Не удалось скачать гео-файлы ($missing) — ${outcome.geoDisabled.size} польз. правил маршрутизации временно отключены. Остальное подключение работает."
            )
            refreshGeoAssetsAsync()
        }
        /**
         * Geo references still present in the config itself cannot be disabled, so a missing file
         * fails the bring-up. Example: the config contains "geosite:" and geo.geosite is false,
         * which yields ["geosite.dat"] and the exception "geodata missing: geosite.dat".
         */
        val needed = missingGeoFilesFor(configJson, geo)
        if (needed.isNotEmpty()) {
            val msg = "правила подписки требуют ${needed.joinToString(", ")} — файлы не загружены"
            VpnController.log("Ошибка: $msg")
            refreshGeoAssetsAsync()
            throw IllegalStateException("geodata missing: ${needed.joinToString(", ")}")
        }

        VpnController.log("Xray config generated: OK")
        /**
         * Checkpoints sit before each expensive native step, so a disconnect during config work
         * never starts the core.
         */
        abortCheckpoint("перед запуском ядра")
        startXrayGuarded(configJson)
        VpnController.log("VPN core started")

        /**
         * With automatic MTU the fixed default is used, and the configured value is ignored.
         */
        val mtu = if (network.mtuAuto) NetworkSettings.DEFAULT_MTU_AUTO else network.mtu
        val builder = Builder()
            .setSession("Welnovex Connect")
            .setMtu(mtu)
            .addAddress(VPN_ADDRESS, 32)
            .addRoute("0.0.0.0", 0)
        /**
         * Without these, IPv6 traffic is not routed into the TUN at all. The bridge config follows
         * the same switch through hevConfig.
         */
        if (!network.disableIPv6) {
            builder.addAddress(VPN_ADDRESS6, 128)
            builder.addRoute("::", 0)
        }
        /**
         * A configured announced IPv4 replaces the default DNS server. An IPv6 DNS server is added
         * only when IPv6 is enabled.
         */
        val dnsV4 = network.announcedIpv4 ?: VPN_DNS
        builder.addDnsServer(dnsV4)
        if (!network.disableIPv6) builder.addDnsServer(VPN_DNS6)
        applySplitTunneling(builder, server)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)

        /**
         * May retry and sleep, and throws after ESTABLISH_ATTEMPTS null results.
         */
        val descriptor = establishTun(builder)
        tun = descriptor
        activeMtu = mtu
        establishedAt = SystemClock.elapsedRealtime()
        tunClosedForcibly = false
        VpnController.log("TUN established (mtu=$mtu${if (network.disableIPv6) ", IPv6 отключён" else ""})")

        abortCheckpoint("перед запуском моста")
        /**
         * Rewritten on every bring-up so it carries the current activeMtu and IPv6 setting. The
         * bridge then reads it by path together with the TUN descriptor.
         */
        val hev = File(filesDir, "hev.yml")
        hev.writeText(hevConfig(ipv6 = !network.disableIPv6))
        TProxyService.TProxyStartService(hev.absolutePath, descriptor.fd)
        bridgeStarted = true
        VpnController.log("TUN→SOCKS bridge started")

        val egressOk = if (verifyEgress) verifyEgressViaSocks() else true
        return BringUpResult(server, egressOk)
    }

    /**
     * Makes up to 3 start attempts. If the core is already running, it stops it and waits. On a
     * bind conflict, it stops ping test instances and sleeps 300 ms, but gives up on a later
     * attempt when none were stopped. A geodata failure drops the corrupt file, launches a
     * download and rethrows. Any other error rethrows at once. If all retriable attempts fail, the
     * last exception is thrown.
     */
    private fun startXrayGuarded(configJson: String) {
        awaitXrayStopped()
        var last: Exception? = null
        for (attempt in 1..3) {
            try {
                Xray.startXray(configJson)
                if (attempt > 1) VpnController.log("Ядро запустилось со ${attempt}-й попытки")
                return
            } catch (e: Exception) {
                last = e
                val msg = e.message ?: ""
                when {
                    XrayStartError.isAlreadyRunning(msg) -> {
                        VpnController.log("WARN: ядро ещё было запущено — останавливаю и пробую снова")
                        try { Xray.stopXray() } catch (_: Throwable) {}
                        awaitXrayStopped()
                    }
                    XrayStartError.isBindConflict(msg) -> {
                        VpnController.log("WARN: порт занят — освобождаю тест-ядра пинга и пробую снова")
                        val stopped = PingEngine.stopAllProbeInstancesBlocking { VpnController.log(it) }
                        if (stopped == 0 && attempt > 1) {
                            VpnController.log("WARN: порт занят не нашим процессом — повтор не поможет")
                            break
                        }
                        try { Thread.sleep(300) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); break }
                    }
                    XrayStartError.isGeodataFailure(msg) -> {
                        GeoAssets.dropCorrupt(XrayStartError.geoFileFromError(msg)) { VpnController.log(it) }
                        VpnController.log("Ошибка: гео-файл повреждён — скачиваю заново")
                        refreshGeoAssetsAsync()
                        throw e
                    }
                    else -> throw e
                }
            }
        }
        throw (last ?: IllegalStateException("core start failed"))
    }

    /**
     * Set by refreshGeoAssetsAsync to keep to a single launched geo download.
     */
    internal val geoRefreshInFlight = AtomicBoolean(false)

    /**
     * Polls isRunning every 50 ms for up to XRAY_STOP_WAIT_MS. A throwing check counts as stopped.
     * On timeout it only logs, and the caller proceeds anyway.
     */
    private fun awaitXrayStopped() {
        val deadline = SystemClock.elapsedRealtime() + XRAY_STOP_WAIT_MS
        while (SystemClock.elapsedRealtime() < deadline) {
            val running = try { Xray.isRunning() } catch (_: Throwable) { false }
            if (!running) return
            try { Thread.sleep(50) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return }
        }
        VpnController.log("WARN: ядро не остановилось за ${XRAY_STOP_WAIT_MS / 1000}с")
    }

    /**
     * Allowed and disallowed lists cannot be mixed on one Builder. In INCLUDE mode it returns as
     * soon as at least one app was allowed, without excluding itself. If none were added, it falls
     * through to the exclude path, so all traffic goes through the VPN. Packages that fail to add
     * are skipped and not counted. The app's own package is removed from the selection in every
     * mode.
     */
    private fun applySplitTunneling(builder: Builder, server: ServerProfile) {
        if (server.welnovexLocked) {
            try {
                builder.addDisallowedApplication(packageName)
            } catch (e: Exception) {
                VpnController.log("WARN: addDisallowedApplication failed: ${e.message}")
            }
            VpnController.log("Раздельный туннель отключён для grace-профиля — весь трафик идёт через VPN")
            return
        }

        val data = AppStore.data.value
        val selected = data.splitApps().filter {
            it != packageName
        }

        if (data.splitTunnelMode == SplitTunnelMode.INCLUDE) {
            var allowed = 0
            for (pkg in selected) {
                try {
                    builder.addAllowedApplication(pkg)
                    allowed++
                } catch (_: Exception) {
                }
            }
            if (allowed > 0) {
                VpnController.log("Split tunneling: через VPN только $allowed прил.")
                return
            }
            VpnController.log("WARN: список «только выбранные» пуст — весь трафик идёт через VPN")
        }

        try {
            builder.addDisallowedApplication(packageName)
        } catch (e: Exception) {
            VpnController.log("WARN: addDisallowedApplication failed: ${e.message}")
        }

        if (data.splitTunnelMode != SplitTunnelMode.EXCLUDE) return
        var excluded = 0
        for (pkg in selected) {
            try {
                builder.addDisallowedApplication(pkg)
                excluded++
            } catch (_: Exception) {
            }
        }
        if (excluded > 0) {
            VpnController.log("Split tunneling: $excluded прил. в обходе VPN")
        }
    }

    /**
     * Replaces any previous monitor. onUnstable goes straight to recovery. A network reconnect
     * honours skipHealthCheck only for Hysteria2 servers, so other protocols always get the quick
     * health check first.
     */
    private fun startMonitor(server: ServerProfile) {
        monitor?.stop()
        val probeUrl = healthProbeUrl(server)
        val monitor = TunnelMonitor(
            context = applicationContext,
            socksPort = XrayConfigBuilder.SOCKS_PORT,
            url = probeUrl,
            onUnstable = { triggerRecovery() },
            onNetworkReconnect = { reason, skipHealthCheck ->
                  val protocol = AppStore.selectedServer()?.protocol
                  requestReconnectIfNeeded(reason, skipHealthCheck && protocol == ProxyProtocol.HYSTERIA2)
            },
            log = { VpnController.log(it) }
        )
        monitor.start()
        this.monitor = monitor

        startHy2ProbeIfNeeded(server)
    }

    /**
     * Stops any previous probe in all cases and creates a new one only for Hysteria2. Its death
     * signal goes through the same health check and debounce as the other triggers.
     */
    private fun startHy2ProbeIfNeeded(server: ServerProfile) {
          hy2Probe?.stop()
          hy2Probe = null
          if (server.protocol != ProxyProtocol.HYSTERIA2) return
          val probe = Hy2HealthProbe(
              proxyPort = XrayConfigBuilder.SOCKS_PORT,
              powerManager = getSystemService(PowerManager::class.java),
              interactive = { screenOn },
              onDead = { reason -> requestReconnectIfNeeded(reason, false) },
              logger = { VpnController.log(it) }
          )
          probe.start()
          hy2Probe = probe
    }

    /**
     * Registered as not exported, so only system broadcasts of these actions arrive. Screen-off
     * only records state. Screen-on and unlock ask for a reconnect check.
     */
    private fun registerTriggerReceiver() {
        if (triggerReceiver != null) return
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context?, intent: Intent?) {
                when (intent?.action) {
                    Intent.ACTION_SCREEN_OFF -> screenOn = false
                    Intent.ACTION_SCREEN_ON -> {
                        screenOn = true
                        requestReconnectIfNeeded("экран включён (SCREEN_ON)", skipHealthCheck = false)
                    }
                    Intent.ACTION_USER_PRESENT -> {
                        screenOn = true
                        requestReconnectIfNeeded("разблокировка (USER_PRESENT)", skipHealthCheck = false)
                    }
                }
            }
        }
        val filter = android.content.IntentFilter().apply {
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        try {
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            triggerReceiver = receiver
            VpnController.log("[reconnect] триггеры разблокировки/экрана зарегистрированы")
        } catch (e: Exception) {
            VpnController.log("[reconnect] не удалось зарегистрировать триггеры: ${e.message}")
        }
    }

    private fun unregisterTriggerReceiver() {
        triggerReceiver?.let {
            try { unregisterReceiver(it) } catch (_: Exception) {}
        }
        triggerReceiver = null
    }

    /**
     * The cheap checks run on the caller's thread and again inside the coroutine, because the
     * state can change before it runs. The health check comes before the debounce, so a healthy
     * tunnel never uses up the debounce slot.
     */
    private fun requestReconnectIfNeeded(reason: String, skipHealthCheck: Boolean) {
        if (!userIntendedConnected) return
        if (VpnController.state.value != VpnController.State.CONNECTED) return
        recoveryScope.launch {
            if (!userIntendedConnected) return@launch
            if (VpnController.state.value != VpnController.State.CONNECTED) return@launch

            if (!skipHealthCheck) {

                if (quickTunnelAlive()) {
                    VpnController.log("[reconnect] $reason — туннель отвечает, реконнект не нужен")
                    return@launch
                }
                VpnController.log("[reconnect] $reason — туннель не отвечает")
            }
            if (!reconnectDebouncer.tryAcquire(SystemClock.elapsedRealtime())) {
                VpnController.log("[reconnect] $reason — пропущено (debounce ${RECONNECT_DEBOUNCE_MS / 1000}с)")
                return@launch
            }
            VpnController.log("[reconnect] $reason — принудительное пересоздание туннеля")
            triggerRecovery()
        }
    }

    /**
     * Sends HEAD requests through the local SOCKS port with a 4 s timeout: first the server's
     * health URL, then a second fixed URL. Any HTTP response from either counts as alive. If
     * neither answers, growth of the app's received bytes during the check decides through
     * TunnelLiveness. A failed byte read passes -1.
     */
    private fun quickTunnelAlive(): Boolean {
        val server = AppStore.selectedServer() ?: return false
        val rx0 = uidRxBytes()
        val probes = listOf(healthProbeUrl(server), "https://portal.example/").map(ServiceUrl::of)
        val client = okhttp3.OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("127.0.0.1", XrayConfigBuilder.SOCKS_PORT)))
            .callTimeout(HEALTHCHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .connectTimeout(HEALTHCHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
        var probeOk = false
        for (url in probes) {
            val request = okhttp3.Request.Builder().url(url).head()
                .header("User-Agent", SubscriptionFetcher.ANDROID_UA).build()
            try {
                // Closing the response is all that is needed, and its status code is never looked
                // at.
                client.newCall(request).execute().use { probeOk = true }
                break
            } catch (_: Exception) { }
        }
        if (probeOk) return true

        // Пробники не ответили — смотрим, рос ли входящий трафик приложения за время проверки
        val alive = TunnelLiveness.isAlive(anyProbeAnswered = false, rxBefore = rx0, rxAfter = uidRxBytes())
        if (alive) VpnController.log("[reconnect] пробник молчит, но трафик идёт — туннель считаем живым")
        return alive
    }

    private fun uidRxBytes(): Long = try {
        TrafficStats.getUidRxBytes(android.os.Process.myUid())
    } catch (_: Exception) { -1L }

    /**
     * Only one recovery runs at a time, and none runs without the user's intent.
     */
    private fun triggerRecovery() {
        if (!userIntendedConnected || recovering) return
        recovering = true
        recoveryJob = recoveryScope.launch { runRecovery() }
    }

    /**
     * Holds a partial wake lock with a 30 s timeout during recovery. The stages run in order:
     * reconnect to the same server, then fail over, then tear down and schedule periodic retries
     * while showing CONNECTING. The finally block clears recovering and releases the lock only if
     * it is still held.
     */
    private suspend fun runRecovery() {
        var wakeLock: PowerManager.WakeLock? = null
        try {
            try {
                wakeLock = getSystemService(PowerManager::class.java)
                    ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "welnovex:recovery")
                    ?.apply { acquire(30_000L) }
            } catch (_: Exception) {}

            VpnController.setRecovery(VpnController.RecoveryStatus.RECONNECTING)
            if (reconnectSameServer()) return
            if (!userIntendedConnected || !coroutineContext.isActive) return
            VpnController.setRecovery(VpnController.RecoveryStatus.SELECTING)
            if (failoverToAnother()) return
            if (userIntendedConnected) {
                withCoreLock { tearDownCore() }
                VpnController.setState(VpnController.State.CONNECTING)
                VpnController.setRecovery(VpnController.RecoveryStatus.RECONNECTING)
                VpnController.log("Не удалось подключиться — сервис активен, повторю при появлении сети")
                scheduleRetry()
            } else {
                VpnController.setRecovery(VpnController.RecoveryStatus.NONE)
            }
        } finally {
            recovering = false
            try { wakeLock?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        }
    }

    /**
     * Waits 15 s before the first retry, then doubles the wait up to 60 s: 15, 30, 60, 60 and so
     * on. It tears down after each failed attempt and clears recovering so triggers still work
     * between attempts.
     */
    private fun scheduleRetry() {
        retryJob?.cancel()
        retryJob = recoveryScope.launch {
            var delayMs = 15_000L
            while (userIntendedConnected && isActive) {
                delay(delayMs)
                if (!userIntendedConnected || !isActive) return@launch
                VpnController.log("Повторная попытка подключения…")
                recovering = false
                if (attemptConnect()) {
                    VpnController.setRecovery(VpnController.RecoveryStatus.NONE)
                    return@launch
                }
                withCoreLock { tearDownCore() }
                delayMs = minOf(delayMs * 2, 60_000L)
            }
        }
    }

    /**
     * Makes up to MAX_RECONNECT attempts. Waits of 1, 2 and 4 s follow attempts 1 to 3, and no
     * delay follows the last attempt. Intent and cancellation are checked before and after each
     * attempt.
     */
    private suspend fun reconnectSameServer(): Boolean {
        for (attempt in 1..MAX_RECONNECT) {
            if (!userIntendedConnected || !coroutineContext.isActive) return false
            VpnController.log("Переподключение к серверу (попытка $attempt/$MAX_RECONNECT)")
            if (attemptConnect()) {
                VpnController.log("Соединение восстановлено")
                return true
            }
            if (!userIntendedConnected || !coroutineContext.isActive) return false
            if (attempt < MAX_RECONNECT) {
                delay(RECONNECT_BACKOFF.getOrElse(attempt - 1) { RECONNECT_BACKOFF.last() })
            }
        }
        return false
    }

    /**
     * Candidates are the other servers from the same subscription. Servers with a non-negative
     * ping measured within 5 minutes are tried first, fastest first. Then up to 8 of the rest are
     * quick-probed and tried in the returned order. Both passes share the limit of MAX_FAILOVER
     * attempts, with an 800 ms gap between attempts.
     */
    private suspend fun failoverToAnother(): Boolean {
        val cur = AppStore.selectedServer() ?: return false
        val group = cur.sourceSubscriptionId
        val candidates = AppStore.data.value.servers
            .filter { it.sourceSubscriptionId == group && it.id != cur.id }
        if (candidates.isEmpty()) {
            VpnController.log("Нет других серверов в подписке для переключения")
            return false
        }
        // Wall-clock time, because latencyAt is compared with System.currentTimeMillis.
        val now = System.currentTimeMillis()
        val fresh = candidates.filter {
            val ms = it.latencyMs ?: return@filter false
            it.latencyAt?.let { t -> now - t < PING_FRESHNESS_MS } == true && ms >= 0
        }.sortedBy { it.latencyMs }

        var tried = 0
        for (c in fresh) {
            if (tried >= MAX_FAILOVER || !userIntendedConnected || !coroutineContext.isActive) return false
            if (tried > 0) delay(FAILOVER_GAP_MS)
            tried++
            if (tryConnectCandidate(c)) return true
        }

        // Серверы без свежего пинга проверяем быстрым пробником пачкой
        if (tried < MAX_FAILOVER && userIntendedConnected && coroutineContext.isActive) {
            // Membership uses profile equality, so the remaining list excludes every server
            // already tried in the fresh pass.
            val freshIds = fresh.toSet()
            val rest = candidates.filter { it !in freshIds }.take(QUICK_PROBE_BATCH)
            if (rest.isNotEmpty()) {
                VpnController.log("Быстрая проверка серверов-кандидатов…")
                val probed = quickProbe(rest)
                for (c in probed) {
                    if (tried >= MAX_FAILOVER || !userIntendedConnected || !coroutineContext.isActive) return false
                    if (tried > 0) delay(FAILOVER_GAP_MS)
                    tried++
                    if (tryConnectCandidate(c)) return true
                }
            }
        }
        return false
    }

    private suspend fun quickProbe(servers: List<ServerProfile>): List<ServerProfile> =
        quickProbeServers(servers)

    /**
     * The selected server changes in AppStore before the attempt and is not restored if the
     * attempt fails.
     */
    private fun tryConnectCandidate(c: ServerProfile): Boolean {
        VpnController.log("Подключение к другому серверу: ${c.name}")
        AppStore.setSelected(c.id)
        if (attemptConnect()) {
            VpnController.log("Переключено на другой сервер: ${c.name}")
            return true
        }
        return false
    }

    /**
     * Runs under coreLock. It cancels pending pings, tears down and brings up with the egress
     * check. It returns true only if bringUp succeeded and the egress check got any HTTP response.
     * Non-abort failures leave their partial state for the next teardown. A disconnect during
     * bring-up makes it return false before CONNECTED is set.
     */
    private fun attemptConnect(): Boolean = coreLock.withLock {
        if (!userIntendedConnected || abortRequested) return false
        PingManager.cancelAll()
        VpnController.setState(VpnController.State.CONNECTING)
        tearDownCore()
        var result: BringUpResult? = null
        try {
            result = bringUp()
        } catch (e: AbortedByUser) {
            VpnController.log("Попытка прервана — ${e.message}")
            tearDownCore()
            return false
        } catch (t: Throwable) {
            VpnController.log("Попытка не удалась: ${Redact.scrub(t.message ?: t.javaClass.simpleName)}")
        }
        if (!userIntendedConnected || abortRequested) return false
        return if (result?.egressOk == true) {
            VpnController.setState(VpnController.State.CONNECTED)
            updateNotification("Подключено")
            startMonitor(result.server)
            VpnController.setRecovery(VpnController.RecoveryStatus.NONE)
            true
        } else false
    }

    private fun configReferencesGeo(json: String): Boolean =
        json.contains("geoip:") || json.contains("geosite:")

    /**
     * Plain substring search on the JSON text, so any occurrence of a prefix counts. The result
     * lists file names in the order geoip, then geosite.
     */
    private fun missingGeoFilesFor(json: String, geo: GeoAvailability): List<String> {
        val missing = mutableListOf<String>()
        if (json.contains("geoip:") && !geo.geoip) missing += "geoip.dat"
        if (json.contains("geosite:") && !geo.geosite) missing += "geosite.dat"
        return missing
    }

    /**
     * Uses the observatory probeURL from the server's own config only if it is non-blank and
     * contains the same service name as the default. A missing config, other URLs or unparsable
     * JSON give the default.
     */
    private fun healthProbeUrl(server: ServerProfile): String {
        val raw = server.xrayConfig ?: return "https://api.ipify.org/?format=text"
        return try {
            val observatory = JSONObject(raw).optJSONObject("observatory")
            val candidate = observatory?.optString("probeURL").orEmpty()
            if (candidate.isNotBlank() && candidate.contains("ipify")) candidate
            else "https://api.ipify.org/?format=text"
        } catch (_: Exception) {
            "https://api.ipify.org/?format=text"
        }
    }

    /**
     * The tunnel address and MTU must match what bringUp gave the Builder. The socks5 section
     * points the bridge at the core's local port, with UDP enabled.
     */
    private fun hevConfig(ipv6: Boolean): String {
        val sb = StringBuilder()
        sb.appendLine("tunnel:")
        sb.appendLine("  mtu: $activeMtu")
        sb.appendLine("  ipv4: $VPN_ADDRESS")
        if (ipv6) sb.appendLine("  ipv6: '$VPN_ADDRESS6'")
        sb.appendLine("socks5:")
        sb.appendLine("  address: 127.0.0.1")
        sb.appendLine("  port: ${XrayConfigBuilder.SOCKS_PORT}")
        sb.appendLine("  udp: 'udp'")
        sb.appendLine("misc:")
        sb.appendLine("  task-stack-size: 81920")
        sb.appendLine("  log-level: warn")
        return sb.toString()
    }

    /**
     * Makes up to 3 GET requests through the SOCKS port, waiting 500 ms before the second and 1000
     * ms before the third. Any HTTP status, 403 included, returns true. Only IOException is
     * retried, and other exceptions propagate. An abort or an interrupted sleep returns false.
     */
    private fun verifyEgressViaSocks(): Boolean {
        val proxy = Proxy(Proxy.Type.SOCKS,
            InetSocketAddress.createUnresolved("127.0.0.1", XrayConfigBuilder.SOCKS_PORT))
        val client = okhttp3.OkHttpClient.Builder()
            .proxy(proxy)
            .callTimeout(20, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .build()
        val req = okhttp3.Request.Builder()
            .url(ServiceUrl.of("https://api.ipify.org/?format=text"))
            .header("User-Agent", SubscriptionFetcher.ANDROID_UA)
            .build()

        for (attempt in 1..3) {
            if (abortRequested || !userIntendedConnected) {
                VpnController.log("VPN egress check: прервана — запрошено отключение")
                return false
            }
            if (attempt > 1) {

                val delayMs = if (attempt == 2) 500L else 1000L
                try { Thread.sleep(delayMs) } catch (_: InterruptedException) { return false }
            }
            // Любой HTTP-ответ означает, что трафик через туннель доходит до сети
            try {
                client.newCall(req).execute().use { resp ->
                    when (resp.code) {
                        200 -> VpnController.log("VPN egress check: 200 OK")
                        403 -> VpnController.log("VPN egress check: 403 (blocked)")
                        else -> VpnController.log("VPN egress check: HTTP ${resp.code}")
                    }
                }
                return true
            } catch (e: java.io.IOException) {

            }
        }
        VpnController.log("VPN egress check: unreachable")
        return false
    }

    /**
     * Stops monitors first, so their callbacks do not react to the teardown itself. Then it stops
     * the bridge, which reads the TUN and feeds SOCKS, then stops the core and waits for it, and
     * closes the TUN last. Step errors are logged, not thrown. Callers hold coreLock.
     */
    private fun tearDownCore() {
        monitor?.stop()
        monitor = null
        hy2Probe?.stop()
        hy2Probe = null
        VpnController.setTunnelHealth(VpnController.TunnelHealth.UNKNOWN)
        if (bridgeStarted) {
            try {
                TProxyService.TProxyStopService()
                VpnController.log("bridge stopped")
            } catch (e: Throwable) {
                VpnController.log("WARN: bridge stop error: ${e.message}")
            }
            bridgeStarted = false
        }
        try {
            if (Xray.isRunning()) {
                Xray.stopXray()
                VpnController.log("Xray.stopXray() returned OK")
                awaitXrayStopped()
            }
        } catch (e: Throwable) {
            VpnController.log("WARN: stopXray error: ${e.message}")
        }
        closeTun()
    }

    /**
     * Before each try it checks for abort and waits for the previous TUN to settle. After a null
     * result it waits 300, 700, 1500 and then 3000 ms. Example: after the first null it sets
     * tunClosedAt and sleeps 300 ms, so awaitTunSettled adds about 100 ms more to reach 400 ms.
     */
    private fun establishTun(builder: VpnService.Builder): ParcelFileDescriptor {
        for (attempt in 1..ESTABLISH_ATTEMPTS) {
            abortCheckpoint("перед созданием TUN")
            awaitTunSettled()
            abortCheckpoint("после ожидания освобождения TUN")
            val fd = builder.establish()
            if (fd != null) return fd
            if (attempt < ESTABLISH_ATTEMPTS) {
                val waitMs = ESTABLISH_RETRY_MS.getOrElse(attempt - 1) { ESTABLISH_RETRY_MS.last() }
                VpnController.log("Система не отдала VPN-интерфейс (попытка $attempt/$ESTABLISH_ATTEMPTS) — жду ${waitMs}мс и повторяю")
                tunClosedAt = SystemClock.elapsedRealtime()
                sleepInterruptibly(waitMs)
            }
        }
        throw IllegalStateException(
            "система не выдала VPN-интерфейс за $ESTABLISH_ATTEMPTS попыток " +
                "(establish() → null; предыдущий интерфейс ещё не освобождён)"
        )
    }

    /**
     * Records the close time and whether it was forced only if a descriptor was actually open, so
     * repeated calls do not move the settle window.
     */
    private fun closeTun(forced: Boolean = false) {
        val wasOpen = tun != null
        try { tun?.close() } catch (_: Exception) {}
        tun = null
        if (wasOpen) {
            tunClosedAt = SystemClock.elapsedRealtime()
            tunClosedForcibly = forced
            VpnController.log("TUN closed")
        }
    }

    /**
     * Example: the TUN closed normally 150 ms ago, so it sleeps 250 ms to reach TUN_SETTLE_MS. A
     * forced close targets 2500 ms, and a tunClosedAt of 0 means no wait.
     */
    private fun awaitTunSettled() {
        if (tunClosedAt == 0L) return
        val target = if (tunClosedForcibly) TUN_SETTLE_FORCED_MS else TUN_SETTLE_MS
        val settleMs = SystemClock.elapsedRealtime() - tunClosedAt
        if (settleMs >= target) return
        sleepInterruptibly(target - settleMs)
    }

    /**
     * Sleeps in ABORT_POLL_MS slices and stops early on abort, on loss of intent or on interrupt.
     * A settle wait can therefore end short, and the next checkpoint throws.
     */
    private fun sleepInterruptibly(totalMs: Long) {
        var left = totalMs
        while (left > 0 && !abortRequested && userIntendedConnected) {
            val step = minOf(ABORT_POLL_MS, left)
            try { Thread.sleep(step) } catch (_: InterruptedException) { return }
            left -= step
        }
    }

    /**
     * UNCONDITIONAL_STOP matches every generation. connectSeq starts at 0 and only grows, so -1 is
     * never a real generation.
     */
    private fun isCurrentGeneration(generation: Int): Boolean =
        generation == UNCONDITIONAL_STOP || generation == connectSeq.get()

    /**
     * Clears the flags first so a bring-up aborts, and unregisters triggers. It then tears down if
     * it gets coreLock within 6 s. If the lock stays busy, only the TUN is force-closed and marked
     * forced. The generation is checked again after the lock, because a connect may have arrived
     * meanwhile. Each step runs through safely, so one failure does not skip the rest.
     */
    private fun stopEverything(generation: Int = UNCONDITIONAL_STOP) {
        userIntendedConnected = false
        abortRequested = true
        safely("retryJob.cancel") { retryJob?.cancel(); retryJob = null }
        safely("unregisterTriggerReceiver") { unregisterTriggerReceiver() }
        safely("tearDownCore") {
            if (coreLock.tryLock(CORE_LOCK_WAIT_MS, TimeUnit.MILLISECONDS)) {
                try {
                    if (isCurrentGeneration(generation)) tearDownCore()
                } finally {
                    coreLock.unlock()
                }
            } else {
                VpnController.log("Остановка: ядро не освободило блокировку за ${CORE_LOCK_WAIT_MS / 1000}с — закрываю туннель принудительно")
                safely("forceCloseTun") { closeTun(forced = true) }
            }
        }
        if (!isCurrentGeneration(generation)) {
            VpnController.log("Остановка прервана — уже запущено новое подключение")
            return
        }
        safely("setState") { VpnController.setState(VpnController.State.DISCONNECTED) }
        safely("actionGate.reset") { actionGate.reset() }
        safely("stopForeground") { stopForeground(STOP_FOREGROUND_REMOVE) }
        safely("stopSelf") { stopSelf() }
    }

    /**
     * Logs and swallows any Throwable, so a teardown sequence always runs to its end.
     */
    private fun safely(what: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            VpnController.log("WARN: $what failed: ${e.javaClass.simpleName}: ${e.message}")
            Log.e("Welnovex", "teardown step '$what' failed", e)
        }
    }

    /**
     * connect resets it. Every revoke passes through onRevoke here, whatever its outcome.
     */
    private val revokeStorm = RevokeStormGuard()

    /**
     * sinceEstablish is null if no TUN was ever established. prepare() returning null means this
     * app still holds VPN consent, and a throwing prepare() is treated as still prepared. The
     * tunnel is rebuilt only for a non-final cause, with the user's intent, while the storm guard
     * allows. Otherwise it records revocation and the message, clears the flags and queues a full
     * stop.
     */
    override fun onRevoke() {
        val sinceEstablish = if (establishedAt == 0L) null
        else SystemClock.elapsedRealtime() - establishedAt
        val stillPrepared = try {
            VpnService.prepare(this) == null
        } catch (_: Throwable) {
            true
        }
        val cause = RevokeClassifier.classify(sinceEstablish, SELF_REVOKE_WINDOW_MS, stillPrepared)
        VpnController.log(RevokeClassifier.logLine(cause, sinceEstablish))

        // Туннель пересоздаём, только если отзыв не окончательный, пользователь хочет быть подключён
        // и лимит повторных отзывов не исчерпан
        val stormAllows = revokeStorm.onRevoke(SystemClock.elapsedRealtime())
        val stormExhausted = !stormAllows
        val allowReconnect = !RevokeClassifier.isTerminal(cause) &&
            userIntendedConnected &&
            stormAllows
        safely("onRevoke:report") {
            ErrorReporter.report(
                severity = if (RevokeClassifier.isCritical(cause)) Severity.CRITICAL else Severity.ERROR,
                errorType = RevokeClassifier.errorType(cause),
                message = RevokeClassifier.logLine(cause, sinceEstablish),
                logExcerpt = ErrorReportContext.logExcerpt(),
                extra = mapOf("recovered" to allowReconnect.toString(), "storm_exhausted" to stormExhausted.toString())
            )
        }
        if (allowReconnect) {
            VpnController.log("VPN revoked — разрешение всё ещё наше: пересоздаю туннель вместо остановки")
            safely("onRevoke:recover") { triggerRecovery() }
            return
        }

        safely("onRevoke:state") {
            VpnController.setRevoked(cause == RevokeClassifier.Cause.CONSENT_LOST)
            VpnController.setError(RevokeClassifier.userMessage(cause))
        }
        userIntendedConnected = false
        abortRequested = true
        safely("onRevoke:cancelRecovery") { cancelRecovery() }
        safely("onRevoke:teardown") { queueStopEverything() }
        safely("onRevoke:super") { super.onRevoke() }
    }

    /**
     * Always cancels recovery and unregisters triggers. If the user still wants a connection, only
     * the core is torn down, on connectExecutor under coreLock, and the state is left alone.
     * Otherwise a full stop is queued and recoveryScope is cancelled.
     */
    override fun onDestroy() {
        safely("onDestroy:cancelRecovery") { cancelRecovery() }
        safely("onDestroy:unregisterTriggers") { unregisterTriggerReceiver() }
        if (userIntendedConnected) {
            VpnController.log("onDestroy при активном подключении — не мешаем перезапуску (START_STICKY)")
            // Разбор ядра идёт в том же однопоточном executor'е, что и подключение, под coreLock.
            safely("onDestroy:tearDown") {
                connectExecutor.execute {
                    coreLock.withLock { tearDownCore() }
                }
            }
        } else {
            safely("onDestroy:stopEverything") {
                connectExecutor.execute { stopEverything() }
            }
            safely("onDestroy:cancelScope") { recoveryScope.cancel() }
        }
        // The queued tasks still run; then the executors' threads end.
        stopExecutor.shutdown()
        connectExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * Channels exist only from Android O onward. The channel is created once, and later calls find
     * it and do nothing.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val nm = getSystemService(NotificationManager::class.java) ?: return
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Welnovex VPN", NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
        } catch (e: Exception) {
            VpnController.log("WARN: не удалось создать канал уведомлений: ${e.message}")
        }
    }

    /**
     * Has no PendingIntents and does not touch AppStore. goForeground posts it.
     */
    private fun minimalNotification(text: String): android.app.Notification {
        ensureChannel()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Welnovex Connect")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_vpn)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Tapping opens MainActivity as single-top. When notification controls are enabled, it adds a
     * disconnect action aimed at this service and the redacted server name as subtext. Request
     * codes 0 and 1 keep the two PendingIntents distinct.
     */
    private fun buildNotification(text: String): android.app.Notification {
        ensureChannel()
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Welnovex Connect")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_vpn)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openIntent)
        AppStore.init(applicationContext)
        if (AppStore.data.value.notificationControls) {
            val disconnectIntent = PendingIntent.getService(
                this, 1,
                Intent(this, WelnovexVpnService::class.java).setAction(ACTION_DISCONNECT),
                PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(R.drawable.ic_vpn, "Отключить", disconnectIntent)
            AppStore.selectedServer()?.let { builder.setSubText(Redact.scrub(it.displayName)) }
        }
        return builder.build()
    }

    /**
     * The text is saved even before Android O, where notify is skipped, so the next goForeground
     * shows it.
     */
    private fun updateNotification(text: String) {
        lastNotificationText = text
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java) ?: return
            nm.notify(NOTIF_ID, buildNotification(text))
        }
    }

    companion object {
        const val ACTION_CONNECT = "ru.welnovex.connect.mvp.CONNECT"
        const val ACTION_DISCONNECT = "ru.welnovex.connect.mvp.DISCONNECT"
        const val ACTION_REFRESH_NOTIFICATION = "ru.welnovex.connect.mvp.REFRESH_NOTIFICATION"

        /**
         * Sends the refresh action only while CONNECTED or CONNECTING, so an idle service is not
         * started just to redraw a notification.
         */
        fun refreshNotification(context: android.content.Context) {
            val live = VpnController.state.value
            if (live != VpnController.State.CONNECTED && live != VpnController.State.CONNECTING) return
            context.startService(
                Intent(context, WelnovexVpnService::class.java).setAction(ACTION_REFRESH_NOTIFICATION)
            )
        }

        /**
         * The TUN's own IPv4 with prefix 32. hevConfig also writes it into the bridge config.
         */
        private const val VPN_ADDRESS = "198.18.0.1"
        /**
         * Default IPv4 DNS, used when no announced IPv4 is configured.
         */
        private const val VPN_DNS = "1.1.1.1"
        private const val VPN_ADDRESS6 = "fc00::1"

        /**
         * Added only when IPv6 is not disabled.
         */
        private const val VPN_DNS6 = "2606:4700:4700::1111"

        /**
         * MAX_RECONNECT is the number of same-server attempts in recovery. MAX_FAILOVER is the
         * total number of other servers tried across both failover passes.
         */
        private const val MAX_RECONNECT = 4
        private const val MAX_FAILOVER = 3

        /**
         * Delays after same-server attempts 1, 2 and 3. The last entry is also the fallback for
         * any larger index.
         */
        private val RECONNECT_BACKOFF = longArrayOf(1_000, 2_000, 4_000, 8_000)

        /**
         * Passed to RevokeClassifier together with the time since establish.
         */
        private const val SELF_REVOKE_WINDOW_MS = 20_000L
        private const val CHANNEL_ID = "welnovex_mvp_vpn"
        private const val NOTIF_ID = 1

        private const val USER_ACTION_WINDOW_MS = 700L
        /**
         * How long stopEverything waits for coreLock before force-closing the TUN.
         */
        private const val CORE_LOCK_WAIT_MS = 6_000L
        private const val XRAY_STOP_WAIT_MS = 3_000L
        private const val HEALTHCHECK_TIMEOUT_MS = 4_000L
        private const val QUICK_PROBE_BATCH = 8
        private const val FAILOVER_GAP_MS = 800L
        private const val PING_FRESHNESS_MS = 300_000L

        /**
         * Number of establish() tries. ESTABLISH_RETRY_MS holds the waits after tries 1 to 4.
         */
        private const val ESTABLISH_ATTEMPTS = 5
        private val ESTABLISH_RETRY_MS = longArrayOf(300, 700, 1500, 3000)

        /**
         * Minimum gap after a normal TUN close before the next establish.
         */
        private const val TUN_SETTLE_MS = 400L

        /**
         * Longer gap after the forced close in stopEverything, where the core and bridge may still
         * be running.
         */
        private const val TUN_SETTLE_FORCED_MS = 2500L

        private const val RECONNECT_DEBOUNCE_MS = 8_000L

        /**
         * More than STICKY_RESTART_LIMIT null-intent restarts within this window stops the
         * service.
         */
        private const val STICKY_RESTART_WINDOW_MS = 60_000L
        private const val STICKY_RESTART_LIMIT = 3

        /**
         * Static, so they are shared by every service instance in the process. Access is
         * synchronized on the class.
         */
        @Volatile private var stickyRestartWindowStart = 0L
        @Volatile private var stickyRestartCount = 0

        private const val UNCONDITIONAL_STOP = -1

        /**
         * Slice length of sleepInterruptibly, which bounds how long an abort waits to take effect.
         */
        private const val ABORT_POLL_MS = 100L
    }
}
