/*
 * MainActivity hosts the Compose UI and turns taps into commands for the VPN foreground service. A
 * connect from a button or a server switch goes through requestConnect, which either shows the
 * system VPN consent dialog or calls startVpn directly. startVpn sends ACTION_CONNECT to
 * WelnovexVpnService, and a disconnect sets DISCONNECTING before sending ACTION_DISCONNECT. The
 * activity also watches the shared VpnController state and error flows to show a one-time
 * battery-optimization prompt and error toasts. It also handles subscribe deep links and an ADB
 * speed-test broadcast.
 */
package ru.welnovex.connect.mvp

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import ru.welnovex.connect.mvp.announce.AnnouncementCenter
import ru.welnovex.connect.mvp.debug.SpeedTestHelper
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.ui.WelnovexApp
import ru.welnovex.connect.mvp.ui.theme.PulseTheme
import ru.welnovex.connect.mvp.util.BatteryOptimization
import ru.welnovex.connect.mvp.vpn.WelnovexVpnService
import ru.welnovex.connect.mvp.vpn.UserActionGate

class MainActivity : ComponentActivity() {

    val vm: MainViewModel by viewModels()
    /**
     * Connect and disconnect taps share this one gate and are checked against elapsedRealtime, a
     * clock that wall-clock changes do not move.
     */
    private val actionGate = UserActionGate(700L)

    /**
     * Kept so onDestroy can unregister the same instance; it is null before registration and after
     * destroy.
     */
    private var speedTestReceiver: BroadcastReceiver? = null

    // Launched after system VPN-permission dialog returns
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                VpnController.log("VPN permission: granted by user")
                startVpn()
            } else {
                // A denied dialog sets the state to ERROR rather than leaving it as it was.
                VpnController.log("VPN permission: DENIED by user — cannot start tunnel")
                VpnController.setState(VpnController.State.ERROR)
            }
        }

    /**
     * The result is ignored, so the app carries on whether notifications are granted or refused.
     */
    private val notifPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both system bars are transparent with dark styling, so the Compose content draws behind
        // them.
        enableEdgeToEdge(
            statusBarStyle     = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, including after recreation.
        maybeRequestNotifications()
        setContent {
            PulseTheme {
                // The callbacks are positional, in this order: connect, disconnect, server tap,
                // and reconnect after a bypass change.
                WelnovexApp(
                    vm,
                    { onConnectClicked() },
                    { onDisconnectClicked() },
                    ::onServerTapped,
                    { onReconnectIfConnected() },
                )
            }
        }

        // Deep link при cold-start (например, открывают welnovex://subscribe?url=…); после
        // пересоздания активити тот же intent уже обработан.
        if (savedInstanceState == null) handleDeepLink(intent)
        registerSpeedTestReceiver()

        // При первом успешном подключении — попросить отключить battery optimization
        VpnController.state.onEach { state ->
            if (state == VpnController.State.CONNECTED) {
                // The flag is written before the isIgnoring check, so the prompt is considered at
                // most once. On the first CONNECTED, a false flag becomes true and the request is
                // made if needed; later CONNECTED emissions skip it even if the user declined.
                val prefs = getSharedPreferences("welnovex_prefs", MODE_PRIVATE)
                if (!prefs.getBoolean("battery_exemption_asked", false)) {
                    prefs.edit().putBoolean("battery_exemption_asked", true).apply()
                    if (!BatteryOptimization.isIgnoring(this)) {
                        BatteryOptimization.request(this)
                    }
                }
            }
        }.launchIn(lifecycleScope)

        // Авто-toast на новые ошибки соединения.
        var lastToasted: String? = null
        // The local lastToasted suppresses repeats until a null message clears it, and blank
        // messages never toast. For example, "timeout", "timeout", null, "timeout" produces two
        // toasts. The value resets when the activity is recreated.
        VpnController.errorMessage.onEach { msg ->
            if (!msg.isNullOrBlank() && msg != lastToasted) {
                lastToasted = msg
                Toast.makeText(
                    this, msg, Toast.LENGTH_LONG,
                ).show()
            }
            if (msg == null) lastToasted = null
        }.launchIn(lifecycleScope)
    }

    /**
     * Регистрируем BroadcastReceiver для speedtest через ADB.
     *
     * ADB команда (через VPN):
     *   adb shell am broadcast -a ru.welnovex.connect.SPEEDTEST --es label "TEST"
     *
     * ADB команда (напрямую минуя VPN, с размером загрузки):
     *   adb shell am broadcast -a ru.welnovex.connect.SPEEDTEST --es label "TEST" --es bytes 5000000 --es direct 1
     */
    private fun registerSpeedTestReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val label  = intent?.getStringExtra("label") ?: "TEST"
                // Extras are read as strings, so a missing or non-numeric "bytes" falls back to
                // 5,000,000.
                val bytes  = intent?.getStringExtra("bytes")?.toIntOrNull() ?: 5_000_000
                // direct is true only for the exact string "1", and measureDownload receives its
                // negation. So "--es direct 1" passes false.
                val direct = intent?.getStringExtra("direct") == "1"
                // The measurement runs in lifecycleScope, so it is cancelled when the activity is
                // destroyed.
                lifecycleScope.launch { SpeedTestHelper.measureDownload(label, bytes, !direct) }
            }
        }
        speedTestReceiver = receiver
        // The receiver is exported so broadcasts sent from adb shell can reach it.
        ContextCompat.registerReceiver(
            this,
            receiver,
            IntentFilter("ru.welnovex.connect.SPEEDTEST"),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    override fun onStart() {
        super.onStart()
        // The foreground flag is true only between onStart and onStop, while the activity is
        // visible.
        AnnouncementCenter.setForeground(true)
    }

    override fun onStop() {
        AnnouncementCenter.setForeground(false)
        super.onStop()
    }

    override fun onDestroy() {
        // runCatching absorbs the exception unregisterReceiver throws when the receiver is not
        // registered.
        speedTestReceiver?.let { runCatching { unregisterReceiver(it) } }
        speedTestReceiver = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one, and warm-start deep links are
        // handled here.
        setIntent(intent)
        handleDeepLink(intent)
    }

    /**
     * Принимает `welnovex://subscribe?url=https%3A%2F%2F…` и добавляет подписку
     * по ссылке из параметра `url`.
     */
    private fun handleDeepLink(intent: Intent?) {
        val uri: Uri = intent?.data ?: return
        val schemeOk = uri.scheme.equals("welnovex", ignoreCase = true)
        if (!schemeOk || !uri.host.equals("subscribe", ignoreCase = true)) return
        val url = uri.getQueryParameter("url")?.trim().orEmpty()
        if (url.isEmpty()) return
        VpnController.log("Deep link: добавление подписки из ссылки")
        vm.addSubscriptionFromLink(url)
    }

    fun onServerTapped(server: ServerProfile) {
        val data = vm.data.value
        val cur  = VpnController.state.value
        // active includes CONNECTING, so tapping the current server mid-connect does nothing.
        // Tapping another server while active selects it and reconnects; when idle, only the
        // selection changes. This path does not go through actionGate.
        val active = cur == VpnController.State.CONNECTED || cur == VpnController.State.CONNECTING
        if (active && server.id == data.selectedServerId) {
            VpnController.log("Already connected to «${server.name}» — no change")
            return
        }
        vm.selectServer(server.id)
        if (active) {
            VpnController.log("Switching to «${server.name}» …")
            requestConnect()
        }
    }

    fun onConnectClicked() {
        if (!actionGate.accept(UserActionGate.Action.CONNECT, SystemClock.elapsedRealtime())) return
        requestConnect()
    }

    private fun requestConnect() {
        VpnController.log("Connect tapped")
        // prepare returns null once the app holds VPN consent; otherwise it returns the intent for
        // the system dialog.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            // Permission not yet granted: show system dialog
            VpnController.log("Requesting VPN permission…")
            vpnPermissionLauncher.launch(prepareIntent)
        } else {
            // Already granted: start immediately
            startVpn()
        }
    }

    /**
     * Если туннель подключён, перезапускает его, чтобы применились изменения
     * настроек обхода.
     */
    fun onReconnectIfConnected() {
        // Only a CONNECTED tunnel is restarted, and CONNECTING is ignored. This path sends
        // ACTION_CONNECT again without calling VpnService.prepare.
        if (VpnController.state.value != VpnController.State.CONNECTED) return
        VpnController.log("Применение изменений обхода — переподключение")
        startVpn()
    }

    private fun startVpn() {
        VpnController.log("VPN permission: already granted / OK")
        // Ping work in the view model is cancelled before every connect.
        vm.cancelPing()

        val svc = Intent(this, WelnovexVpnService::class.java).apply {
            action = WelnovexVpnService.ACTION_CONNECT
        }
        // startForegroundService is used so the service can start on Android 8+, and the service
        // must then call startForeground promptly.
        ContextCompat.startForegroundService(this, svc)
    }

    fun onDisconnectClicked() {
        val cur = VpnController.state.value
        // The state check runs before the gate, so taps while already disconnected do not consume
        // it. Setting DISCONNECTING at once makes a second tap return here.
        if (cur == VpnController.State.DISCONNECTED || cur == VpnController.State.DISCONNECTING) return
        if (!actionGate.accept(UserActionGate.Action.DISCONNECT, SystemClock.elapsedRealtime())) return
        VpnController.log("Disconnect tapped")
        VpnController.setState(VpnController.State.DISCONNECTING)
        startService(Intent(this, WelnovexVpnService::class.java).apply {
            action = WelnovexVpnService.ACTION_DISCONNECT
        })
    }

    private fun maybeRequestNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
