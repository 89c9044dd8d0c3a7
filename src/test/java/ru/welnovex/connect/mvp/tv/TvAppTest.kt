package ru.welnovex.connect.mvp.tv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.welnovex.connect.mvp.MainViewModel
import ru.welnovex.connect.mvp.TestSupport
import ru.welnovex.connect.mvp.TestSupport.XRAY_SUB
import ru.welnovex.connect.mvp.TestSupport.shows
import ru.welnovex.connect.mvp.TestSupport.texts
import ru.welnovex.connect.mvp.TestSupport.waitUntil
import ru.welnovex.connect.mvp.updated

@RunWith(RobolectricTestRunner::class)
class TvAppTest {

    @Test
    fun startWithoutSubscriptionShowsPairingCode() {
        TestSupport.vendor
        TestSupport.restartStore()
        Robolectric.buildActivity(TvActivity::class.java).setup()

        waitUntil(what = "pairing screen") { texts().contains("КОД УСТРОЙСТВА") }
        assertTrue(texts().contains(TvPairing.current()))
    }

    @Test
    fun storedSubscriptionListsItsServersOnHomeWithTheFirstCardFocused() {
        val sub = TestSupport.storedSubscription(XRAY_SUB)
        MainViewModel(TestSupport.app).updated(sub)
        Robolectric.buildActivity(TvActivity::class.java).setup()

        waitUntil(what = "home section") { texts().contains("Frankfurt") }
        assertTrue(texts().containsAll(listOf("Главная", "Подключить", "Amsterdam")))
        waitUntil(what = "the first card focused") {
            TestSupport.nodes().any { it.config.getOrNull(SemanticsProperties.Focused) == true && it.shows("Frankfurt") }
        }
    }
}
