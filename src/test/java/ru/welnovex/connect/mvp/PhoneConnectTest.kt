package ru.welnovex.connect.mvp

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.model.Subscription
import ru.welnovex.connect.mvp.store.AppStore
import ru.welnovex.connect.mvp.util.ServiceUrl
import ru.welnovex.connect.mvp.vpn.WelnovexVpnService
import ru.welnovex.connect.stubs.ShadowXray
import ru.welnovex.connect.vendor.VendorServer
import ru.welnovex.connect.xray.Xray

@RunWith(RobolectricTestRunner::class)
class PhoneConnectTest {

    @Test
    fun connectReachesConnectedAndDisconnectStopsEverything() {
        VendorServer().start().use { vendor ->
            System.setProperty(ServiceUrl.PROPERTY, vendor.baseUrl)
            val app = RuntimeEnvironment.getApplication()
            AppStore.init(app)
            val sub = Subscription(name = "Тест", url = vendor.subscriptionUrl("connect-test"))
            val server = ServerProfile(
                name = "Frankfurt", server = "fra.node.test", port = 443,
                auth = "5f0c8a2e-4b1d-4e7a-9c3f-2d6b8e1a7c40", sourceSubscriptionId = sub.id,
            )
            AppStore.addSubscription(sub, listOf(server))
            AppStore.setSelected(server.id)

            val service = Robolectric.buildService(
                WelnovexVpnService::class.java, Intent(WelnovexVpnService.ACTION_CONNECT)
            ).create().startCommand(0, 1)
            waitFor(VpnController.State.CONNECTED)
            assertTrue(ShadowXray.lastConfig()!!.contains("fra.node.test"))
            assertNotNull(shadowOf(service.get()).lastForegroundNotification)

            service.withIntent(Intent(WelnovexVpnService.ACTION_DISCONNECT)).startCommand(0, 2)
            waitFor(VpnController.State.DISCONNECTED)
            assertFalse(Xray.isRunning())
        }
    }

    private fun waitFor(state: VpnController.State) {
        val end = System.currentTimeMillis() + 20_000
        while (VpnController.state.value != state && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(VpnController.logs.value.takeLast(5).toString(), state, VpnController.state.value)
    }
}
