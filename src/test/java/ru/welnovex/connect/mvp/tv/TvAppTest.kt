/*
 * Drives TvActivity under Robolectric. With no subscription it shows a pairing code; with one it
 * lists the servers and focuses the first card. A card tap connects, deleting the subscriptions
 * disconnects, and a link sent for the current pairing code is handed to the app. Each test waits
 * through TestSupport.waitUntil, on texts read from the Compose semantics tree or on VpnController
 * state.
 */
package ru.welnovex.connect.mvp.tv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService
import ru.welnovex.connect.mvp.MainViewModel
import ru.welnovex.connect.mvp.TestSupport
import ru.welnovex.connect.mvp.TestSupport.XRAY_SUB
import ru.welnovex.connect.mvp.TestSupport.shows
import ru.welnovex.connect.mvp.TestSupport.texts
import ru.welnovex.connect.mvp.TestSupport.waitUntil
import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.model.displayName
import ru.welnovex.connect.mvp.net.TvPairingClient
import ru.welnovex.connect.mvp.store.AppStore
import ru.welnovex.connect.mvp.updated
import ru.welnovex.connect.xray.Xray

@RunWith(RobolectricTestRunner::class)
class TvAppTest {

    @Test
    fun startWithoutSubscriptionShowsPairingCode() {
        TestSupport.vendor
        TestSupport.restartStore()
        Robolectric.buildActivity(TvActivity::class.java).setup()

        waitUntil(what = "pairing screen") { texts().contains("КОД УСТРОЙСТВА") }
        // The code on screen must be the one TvPairing.current() gives, the same value the
        // pairing-poll test sends a link for.
        assertTrue(texts().contains(TvPairing.current()))
    }

    @Test
    fun storedSubscriptionListsItsServersOnHomeWithTheFirstCardFocused() {
        val sub = TestSupport.storedSubscription(XRAY_SUB)
        // The test expects this call to fill in the servers that home then lists, Frankfurt and
        // Amsterdam among them.
        MainViewModel(TestSupport.app).updated(sub)
        Robolectric.buildActivity(TvActivity::class.java).setup()

        waitUntil(what = "home section") { texts().contains("Frankfurt") }
        assertTrue(texts().containsAll(listOf("Главная", "Подключить", "Amsterdam")))
        waitUntil(what = "the first card focused") {
            TestSupport.nodes().any { it.config.getOrNull(SemanticsProperties.Focused) == true && it.shows("Frankfurt") }
        }
    }

    @Test
    fun cardTapConnectsThroughTheServiceAndDeletingTheSubscriptionsDisconnects() {
        val sub = TestSupport.storedSubscription(XRAY_SUB)
        MainViewModel(TestSupport.app).updated(sub)
        // A null prepare result makes Robolectric's VpnService.prepare report permission as
        // already granted, so the connect goes on without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        Robolectric.buildActivity(TvActivity::class.java).setup()
        waitUntil(what = "home section") { texts().contains("Amsterdam") }

        TestSupport.click("Amsterdam")

        waitUntil(what = "CONNECTED") { VpnController.state.value == VpnController.State.CONNECTED }
        assertEquals("Amsterdam", AppStore.selectedServer()?.displayName)

        TestSupport.click("Настройки")
        waitUntil(what = "settings section") { texts().contains("Удалить подписки") }
        TestSupport.click("Удалить подписки")
        waitUntil(what = "DISCONNECTED") { VpnController.state.value == VpnController.State.DISCONNECTED }
        // Checks that the core was stopped as well as the state being reset, read through
        // Xray.isRunning.
        assertFalse(Xray.isRunning())
        waitUntil(what = "pairing screen") { texts().contains("КОД УСТРОЙСТВА") }
    }

    @Test
    fun pairingPollHandsTheLinkSentForItsCodeToTheApp() {
        TestSupport.vendor
        TestSupport.restartStore()
        Robolectric.buildActivity(TvActivity::class.java).setup()
        val link = "https://vpn-provider.example/sub/3f6c2a1e"

        // Sends the link for this TV's code as a phone would. Ok only says the server took it; the
        // TV still has to pick it up by polling, which the wait below shows.
        assertEquals(TvPairingClient.SendResult.Ok, runBlocking { TvPairingClient.send(TvPairing.current(), link) })

        // The link reaches addSubscriptionFromLink, whose signature check turns it away.
        waitUntil(what = "the link handed over") {
            VpnController.logs.value.any { it.endsWith("Добавление отклонено: ссылка не подписана ExampleVPN") }
        }
        assertTrue(AppStore.data.value.subscriptions.isEmpty())
    }
}
