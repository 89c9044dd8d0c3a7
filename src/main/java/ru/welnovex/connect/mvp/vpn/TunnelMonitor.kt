/*
 * Checks the health of a local SOCKS tunnel and reacts to Android network changes. A coroutine on
 * the IO dispatcher sends a HEAD request through the proxy each round and also compares this app's
 * received byte count between rounds. Either sign of life marks the tunnel OK; repeated rounds
 * with neither mark it unstable and call onUnstable. A ConnectivityManager callback shortens the
 * current wait through forceProbe and reports reconnects after a network loss or a transport
 * switch. start registers the callback and launches the loop, and stop undoes both.
 */
package ru.welnovex.connect.mvp.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.os.Process
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.sub.SubscriptionFetcher
import ru.welnovex.connect.mvp.util.ServiceUrl

class TunnelMonitor(
    private val context: Context,
    private val socksPort: Int,
    private val url: String,
    private val onUnstable: () -> Unit,
    private val onNetworkReconnect: (reason: String, force: Boolean) -> Unit,
    private val log: (String) -> Unit
) {

    /**
     * After a failed round the next probe comes 3 s later instead of 20 s, so three failures take
     * about 6 s of waiting plus up to 8 s per probe timeout.
     */
    private companion object {
        private const val INITIAL_DELAY_MS = 10_000L
        private const val INTERVAL_OK_MS = 20_000L
        private const val INTERVAL_FAIL_MS = 3_000L
        private const val FAIL_THRESHOLD = 3
        private const val PROBE_TIMEOUT_MS = 8_000L
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val transports = NetworkTransportTracker()

    /**
     * Both the loop and the callback thread write this; forceProbe zeroes it so a new network
     * starts a fresh count toward FAIL_THRESHOLD.
     */
    @Volatile
    private var failCount = 0

    /**
     * Set by the callback and consumed by waitOrForced, which clears it and returns within one 250
     * ms step.
     */
    @Volatile
    private var forcedProbe = false

    /**
     * Makes the next onAvailable after a loss request one non-forced reconnect.
     */
    @Volatile
    private var sawLoss = false

    /**
     * Handles of networks currently validated with internet, locked on itself because the
     * callbacks and stop run on different threads.
     */
    private val validated = HashSet<Long>()

    private fun onTransportSwitch() {
        log("Смена транспорта сети (Wi-Fi ↔ моб.) — форсирую реконнект")
        onNetworkReconnect("смена сети (Wi-Fi ↔ моб.)", true)
    }

    /**
     * Null before start and after stop; unregistering in stop is wrapped in try because
     * registration may have failed.
     */
    private var cm: ConnectivityManager? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            log("Сеть появилась — внеплановая проверка туннеля")
            forceProbe()
            if (sawLoss) {
                sawLoss = false
                onNetworkReconnect("сеть восстановлена после потери", false)
            }
        }

        override fun onLost(network: Network) {
            log("Сеть потеряна")
            sawLoss = true
            // Dropping the handle lets a later validation of the same network count again as a
            // fresh transition.
            synchronized(validated) { validated.remove(network.networkHandle) }
            if (transports.lost(network.networkHandle) == NetworkTransportTracker.Change.SWITCHED) {
                onTransportSwitch()
            }
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            val nowValidated =
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // true only on the transition to validated for this network
            val justGotValidated = synchronized(validated) {
                // HashSet.add returns true only when the handle was absent, so repeated capability
                // updates for an already validated network force no extra probe.
                if (nowValidated) validated.add(network.networkHandle) else {
                    validated.remove(network.networkHandle); false
                }
            }
            if (justGotValidated) {
                log("Сеть валидирована — внеплановая проверка туннеля")
                forceProbe()
            }

            // Ethernet wins over Wi-Fi and Wi-Fi over cellular; a network with none of these never
            // reaches the tracker.
            val transport = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                    NetworkTransportTracker.Transport.ETHERNET
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                    NetworkTransportTracker.Transport.WIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                    NetworkTransportTracker.Transport.CELLULAR
                else -> null
            }
            if (transport != null) {
                if (transports.seen(network.networkHandle, transport) ==
                    NetworkTransportTracker.Change.SWITCHED
                ) {
                    onTransportSwitch()
                }
            }
        }
    }

    /**
     * Received-byte count from the previous round, or -1 while there is no usable reading; only
     * the loop touches it.
     */
    private var rxBaseline = -1L

    private fun forceProbe() {
        failCount = 0
        forcedProbe = true
    }

    fun start() {
        registerNetworkCallback()
        scope.launch {
            loop()
        }
    }

    fun stop() {
        try {
            cm?.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
        }
        cm = null
        transports.reset()
        synchronized(validated) { validated.clear() }
        // Cancellation stops the loop at its next delay or isActive check; a blocking probe
        // already in flight runs until it returns or times out.
        scope.cancel()
    }

    private fun registerNetworkCallback() {
        try {
            cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm?.registerNetworkCallback(request, networkCallback)
            log("NetworkCallback зарегистрирован")
        } catch (e: Exception) {
            log("NetworkCallback недоступен: ${e.message}")
        }
    }

    private suspend fun loop() {
        // Kept locally so VpnController is told only on transitions, not every round.
        var health = VpnController.TunnelHealth.UNKNOWN
        // The first probe runs up to 10 s after start, earlier if a network event forces it, and
        // the traffic baseline is taken only then.
        waitOrForced(INITIAL_DELAY_MS)
        rxBaseline = currentRx()
        while (coroutineContext.isActive) {
            val ok = probe()
            val trafficAlive = tunnelMovedData()
            // received traffic counts as a live tunnel even when the probe fails
            val effectiveOk = ok || trafficAlive

            val wait = if (effectiveOk) {
                if (!ok) log("Проверка туннеля: нет ответа, но трафик идёт — туннель активен")
                else if (failCount > 0 || health != VpnController.TunnelHealth.OK) log("Соединение активно")
                failCount = 0
                if (health != VpnController.TunnelHealth.OK) {
                    VpnController.setTunnelHealth(VpnController.TunnelHealth.OK)
                    health = VpnController.TunnelHealth.OK
                }
                INTERVAL_OK_MS
            } else {
                // Three failures in a row mark the tunnel unstable.
                failCount++
                log("Проверка туннеля: нет ответа и нет трафика (${failCount}/$FAIL_THRESHOLD)")
                // Once health is UNSTABLE, further failures keep counting but onUnstable is not
                // called again until an OK round resets health.
                if (failCount >= FAIL_THRESHOLD) {
                    if (health != VpnController.TunnelHealth.UNSTABLE) {
                        VpnController.setTunnelHealth(VpnController.TunnelHealth.UNSTABLE)
                        health = VpnController.TunnelHealth.UNSTABLE
                        log("Соединение нестабильно (нет трафика через туннель)")
                        onUnstable()
                    }
                }
                INTERVAL_FAIL_MS
            }
            waitOrForced(wait)
        }
    }

    // Sleeps up to ms in small steps, returning early when a probe is forced.
    private suspend fun waitOrForced(ms: Long) {
        var elapsed = 0L
        val step = 250L
        // Time is counted in 250 ms steps, so 20 000 ms is at most 80 delays; a flag set during a
        // probe makes the following wait return at once.
        while (elapsed < ms && coroutineContext.isActive) {
            if (forcedProbe) {
                forcedProbe = false
                return
            }
            delay(step)
            elapsed += step
        }
    }

    /**
     * Counts every byte received by this app's UID, not just tunnel traffic; an exception maps to
     * -1, which tunnelMovedData treats as no reading.
     */
    private fun currentRx(): Long = try {
        TrafficStats.getUidRxBytes(Process.myUid())
    } catch (_: Exception) {
        -1L
    }

    private fun tunnelMovedData(): Boolean {
        val now = currentRx()
        // Example: baseline -1 and reading 5000 gives false and seeds the baseline; a next reading
        // that exceeds 5000 by more than the noise threshold gives true.
        if (now < 0) return false
        val before = rxBaseline
        rxBaseline = now
        if (before < 0) return false
        return (now - before) > TunnelLiveness.TRAFFIC_NOISE_BYTES
    }

    private fun probe(): Boolean {
        return try {
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("127.0.0.1", socksPort))
            val client = OkHttpClient.Builder()
                .proxy(proxy)
                .callTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .connectTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build()
            // Any HTTP response, whatever its status, counts as success; only exceptions such as a
            // refused connection or the 8 s call timeout fail the probe.
            client.newCall(
                Request.Builder()
                    .url(ServiceUrl.of(url))
                    .head()
                    .header("User-Agent", SubscriptionFetcher.ANDROID_UA)
                    .build()
            ).execute().use { true }
        } catch (_: Exception) {
            false
        }
    }
}
