package ru.welnovex.connect.mvp

import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ru.welnovex.connect.mvp.TestSupport.app
import ru.welnovex.connect.mvp.TestSupport.texts
import ru.welnovex.connect.mvp.TestSupport.waitUntil
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.store.AppStore
import ru.welnovex.connect.stubs.ShadowXray
import ru.welnovex.connect.xray.Xray

@RunWith(RobolectricTestRunner::class)
class PhoneConnectTest {

    /** The stand-in's subscription, stored with its servers, the second one selected. */
    private fun storedServers(): ServerProfile {
        val sub = TestSupport.storedSubscription()
        MainViewModel(app).updated(sub)
        val amsterdam = AppStore.data.value.servers[1]
        AppStore.setSelected(amsterdam.id)
        // A null prepare result means consent is already granted, so connecting opens no consent
        // screen.
        ShadowVpnService.setPrepareResult(null)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The main screen counts as ready once the "Главная" label is on screen.
        waitUntil(what = "main screen") { "Главная" in texts() }
        return amsterdam
    }

    @Test
    fun startShowsTheOrbTheStateAndTheSelectedServer() {
        storedServers()

        // The screen's texts are the failure message, so a miss shows what was there.
        assertTrue(texts().toString(), texts().containsAll(listOf("Не подключено", "🇳🇱", "Amsterdam")))
    }

    @Test
    fun orbConnectsThroughTheServiceAndDisconnectsAgain() {
        val amsterdam = storedServers()

        // With no label, click hits the first clickable node, the orb.
        TestSupport.click()
        waitUntil(what = "CONNECTED") { VpnController.state.value == VpnController.State.CONNECTED }
        // Pulls the user id out of the selected server's config; finding it in the config the core
        // last received proves that server was used.
        val userId = Regex("\"id\"\\s*:\\s*\"([^\"]+)\"").find(amsterdam.xrayConfig!!)!!.groupValues[1]
        assertTrue("the core runs the selected server", ShadowXray.lastConfig()!!.contains(userId))
        waitUntil(what = "egress through the SOCKS port") { VpnController.logs.value.any { it.endsWith("VPN egress check: 200 OK") } }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "Подключено" })
        waitUntil(what = "the state on screen") { "Подключено" in texts() }

        TestSupport.click()
        waitUntil(what = "DISCONNECTED") { VpnController.state.value == VpnController.State.DISCONNECTED }
        assertFalse(Xray.isRunning())
    }

    @Test
    fun logsSheetShowsTheLinesAConnectLogged() {
        storedServers()
        TestSupport.click()
        waitUntil(what = "egress check") { VpnController.logs.value.any { it.endsWith("VPN egress check: 200 OK") } }

        TestSupport.click("Настройки")
        waitUntil(what = "settings") { "Логи" in texts() }
        TestSupport.click("Логи")

        waitUntil(what = "the connect's lines in the sheet") { texts().any { it.endsWith("VPN egress check: 200 OK") } }
    }

    @Test
    fun firstConnectAsksOnceToLeaveBatteryOptimisation() {
        storedServers()
        // Two full connect and disconnect cycles, so a second request would show in the count
        // below.
        repeat(2) {
            TestSupport.click()
            waitUntil(what = "CONNECTED") { VpnController.state.value == VpnController.State.CONNECTED }
            TestSupport.click()
            waitUntil(what = "DISCONNECTED") { VpnController.state.value == VpnController.State.DISCONNECTED }
        }

        // Drains every activity start the app made until none is left, keeping their actions.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()
        assertEquals(1, started.count { it == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })
    }

    @Test
    fun tunnelWhoseCoreStopsIsFoundByTheMonitorAndRecovered() {
        storedServers()
        TestSupport.click()
        waitUntil(what = "egress check") { VpnController.logs.value.any { it.endsWith("VPN egress check: 200 OK") } }

        // The core is stopped from outside while the service still counts as connected.
        Xray.stopXray()

        // Recovery is given 60 s, three times the default wait.
        waitUntil(60_000, "recovery") { VpnController.logs.value.any { it.endsWith("Соединение восстановлено") } }
        assertTrue(VpnController.logs.value.any { it.endsWith("Соединение нестабильно (нет трафика через туннель)") })
        assertTrue("unstable after the third failed probe", VpnController.logs.value.any { it.endsWith("нет ответа и нет трафика (3/3)") })
        // After recovery the state is still CONNECTED and the core runs again.
        assertEquals(VpnController.State.CONNECTED, VpnController.state.value)
        assertTrue(Xray.isRunning())
    }
}
