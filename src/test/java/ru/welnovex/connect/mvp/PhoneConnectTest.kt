package ru.welnovex.connect.mvp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.welnovex.connect.mvp.TestSupport.app
import ru.welnovex.connect.mvp.TestSupport.waitUntil
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.store.AppStore
import ru.welnovex.connect.mvp.vpn.WelnovexVpnService
import ru.welnovex.connect.stubs.ShadowXray
import ru.welnovex.connect.xray.Xray

@RunWith(RobolectricTestRunner::class)
class PhoneConnectTest {

    @Test
    fun connectReachesConnectedAndDisconnectStopsEverything() {
        val sub = TestSupport.storedSubscription()
        val server = ServerProfile(
            name = "Frankfurt", server = "fra.node.test", port = 443,
            auth = "5f0c8a2e-4b1d-4e7a-9c3f-2d6b8e1a7c40", sourceSubscriptionId = sub.id,
        )
        AppStore.addSubscription(sub, listOf(server))
        AppStore.setSelected(server.id)

        app.startService(Intent(app, WelnovexVpnService::class.java).setAction(WelnovexVpnService.ACTION_CONNECT))
        waitUntil(what = "CONNECTED") { VpnController.state.value == VpnController.State.CONNECTED }
        assertTrue(ShadowXray.lastConfig()!!.contains("fra.node.test"))
        waitUntil(what = "egress through the SOCKS port") { VpnController.logs.value.any { it.endsWith("VPN egress check: 200 OK") } }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "Подключено" })

        app.startService(Intent(app, WelnovexVpnService::class.java).setAction(WelnovexVpnService.ACTION_DISCONNECT))
        waitUntil(what = "DISCONNECTED") { VpnController.state.value == VpnController.State.DISCONNECTED }
        assertFalse(Xray.isRunning())
    }
}
