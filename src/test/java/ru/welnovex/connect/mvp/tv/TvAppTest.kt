package ru.welnovex.connect.mvp.tv

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.welnovex.connect.mvp.MainViewModel
import ru.welnovex.connect.mvp.TestSupport
import ru.welnovex.connect.mvp.TestSupport.XRAY_SUB
import ru.welnovex.connect.mvp.TestSupport.waitUntil
import ru.welnovex.connect.mvp.updated

@RunWith(RobolectricTestRunner::class)
class TvAppTest {

    @Test
    fun startWithoutSubscriptionShowsPairingCode() {
        TestSupport.vendor
        TestSupport.restartStore()
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()

        waitUntil(what = "pairing screen") { texts(activity).contains("КОД УСТРОЙСТВА") }
        assertTrue(texts(activity).contains(TvPairing.current()))
    }

    @Test
    fun storedSubscriptionListsItsServersOnHomeWithTheFirstCardFocused() {
        val sub = TestSupport.storedSubscription(XRAY_SUB)
        MainViewModel(TestSupport.app).updated(sub)
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()

        waitUntil(what = "home section") { texts(activity).contains("Frankfurt") }
        assertTrue(texts(activity).containsAll(listOf("Главная", "Подключить", "Amsterdam")))
        val focused = nodes(activity).single { it.config.getOrNull(SemanticsProperties.Focused) == true }
        assertTrue(text(focused).lines().contains("Frankfurt"))
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        return root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun text(node: SemanticsNode) =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("\n") { it.text }

    private fun texts(activity: Activity) = nodes(activity).flatMap { text(it).lines() }
}
