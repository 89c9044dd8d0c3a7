/*
 * Watches a Hysteria2 tunnel by fetching the app's HTTP probe URL through the local SOCKS port.
 * start launches a single loop on an IO scope. Each pass waits, skips itself while the screen is
 * off or the device idles, then probes and counts failures. stop cancels the scope, and job is
 * never cleared, so a stopped instance stays stopped.
 */
package ru.welnovex.connect.mvp.vpn

import android.os.PowerManager
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.welnovex.connect.mvp.net.PingEngine

/**
 * Проверка живости Hysteria2 (QUIC) через локальный SOCKS-порт: пока экран включён и устройство
 * не в Doze, раз в [INTERVAL_MS] запрос к пробнику; [FAIL_LIMIT] неудач подряд — [onDead].
 */
class Hy2HealthProbe(
    private val proxyPort: Int,
    private val powerManager: PowerManager?,
    private val interactive: () -> Boolean,
    private val onDead: (String) -> Unit,
    private val logger: (String) -> Unit,
) {
    private companion object {
        /**
         * A probe that keeps failing is reported on the second failed pass. That is at least 30 s
         * in (two 15 s waits), and up to 40 s if each call runs into the 5 s timeout.
         */
        const val INTERVAL_MS = 15_000L
        const val TIMEOUT_MS = 5_000L
        const val FAIL_LIMIT = 2
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /**
     * callTimeout bounds the whole call, connect included, so one probe takes at most TIMEOUT_MS.
     */
    private val client = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("127.0.0.1", proxyPort)))
        .callTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    fun start() {
        if (job != null) return
        job = scope.launch {
            var fails = 0
            while (isActive) {
                delay(INTERVAL_MS)
                // A skipped pass leaves fails as it was, so a failure before the screen went off
                // still counts afterwards.
                if (!interactive() || powerManager?.isDeviceIdleMode == true) continue
                if (probe()) { fails = 0; continue }
                fails++
                logger("[hy2] пробник не ответил ($fails/$FAIL_LIMIT)")
                if (fails >= FAIL_LIMIT) {
                    // After reporting, the count starts over, so the next report needs FAIL_LIMIT
                    // new failures in a row.
                    fails = 0
                    onDead("hy2: пробник не отвечает")
                }
            }
        }
    }

    fun stop() {
        scope.cancel()
    }

    /**
     * Any response counts as alive, whatever its status; only an exception, such as a timeout,
     * counts as a failure.
     */
    private fun probe(): Boolean = try {
        client.newCall(Request.Builder().url(PingEngine.HTTP_PROBE_URL).build()).execute().use { true }
    } catch (_: Exception) {
        false
    }
}
