package ru.welnovex.connect.mvp

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import ru.welnovex.connect.mvp.diag.ErrorReporter
import ru.welnovex.connect.mvp.model.Subscription
import ru.welnovex.connect.mvp.store.AppStore
import ru.welnovex.connect.mvp.util.ServiceUrl
import ru.welnovex.connect.mvp.vpn.WelnovexVpnService
import ru.welnovex.connect.vendor.VendorServer
import ru.welnovex.connect.xray.Xray

/**
 * What the tests share: the vendor's services stand-in on loopback (the app pointed at it by its
 * setting), the app's singletons started again on this test's files, and waiting while the main
 * looper runs.
 */
object TestSupport {
    const val XRAY_SUB = "3f6c2a1e-8b7d-4c52-9e0a-51d2b7c4e901"
    const val SINGBOX_SUB = "9a41d7c0-2e5b-4f18-b6c3-0d8e72f5a6b4"
    private val FRAME = Duration.ofMillis(16)

    val vendor: VendorServer by lazy {
        VendorServer().start().also { System.setProperty(ServiceUrl.PROPERTY, it.baseUrl) }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The objects that keep their first files, the tunnel and the log, as at a process start. */
    fun restartStore() {
        endService()
        if (Xray.isRunning()) Xray.stopXray()
        VpnController.setRecovery(VpnController.RecoveryStatus.NONE)
        VpnController.setState(VpnController.State.DISCONNECTED)
        VpnController.setRevoked(false)
        VpnController.clear()
        for ((field, initial) in listOf("file" to null, "loadFailed" to false, "loadFailureReason" to null)) {
            AppStore::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, initial)
        }
        ErrorReporter::class.java.getDeclaredField("queue").apply { isAccessible = true }.set(null, null)
        AppStore.init(app)
    }

    /** A fresh store holding one subscription of the stand-in, as if added earlier. */
    fun storedSubscription(uuid: String = XRAY_SUB): Subscription {
        vendor
        restartStore()
        return Subscription(name = "Тест", url = vendor.subscriptionUrl(uuid)).also {
            AppStore.addSubscription(it, emptyList())
        }
    }

    /**
     * Runs the main looper, lays the Compose roots out as a drawn frame would (nothing draws here),
     * and hands the service intents the app sent to its one VPN service.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun waitUntil(timeoutMs: Long = 20_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME)
            roots().forEach { it.measureAndLayoutForTest() }
            deliverServiceIntents()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; log: ${VpnController.logs.value.takeLast(8)}" }
            Thread.sleep(20)
        }
    }

    private var service: Pair<Application, ServiceController<WelnovexVpnService>>? = null
    private var startId = 0

    private fun deliverServiceIntents() {
        val intent = shadowOf(app).nextStartedService ?: return
        val controller = service?.takeIf { it.first === app }?.second
            ?: Robolectric.buildService(WelnovexVpnService::class.java, intent).create().also { service = app to it }
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    /** The VPN service an earlier start left running, disconnected as its user would and ended. */
    private fun endService() {
        val old = service?.second ?: return
        service = null
        old.withIntent(Intent(app, WelnovexVpnService::class.java).setAction(WelnovexVpnService.ACTION_DISCONNECT)).startCommand(0, ++startId)
        old.destroy()
        for (executor in listOf("stopExecutor", "connectExecutor")) {
            ReflectionHelpers.getField<ExecutorService>(old.get(), executor).awaitTermination(20, TimeUnit.SECONDS)
        }
    }

    /** The VPN service the app started, as the system runs it. */
    val vpnService: WelnovexVpnService get() = service!!.second.get()

    /** Every Compose root on screen, dialogs included. */
    private fun roots(): List<ViewRootForTest> {
        fun roots(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
            else -> emptyList()
        }
        return ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList().flatMap { roots(it) }
    }

    /** The semantics nodes of every Compose root on screen. */
    fun nodes(): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return roots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** The texts on screen, in layout order. */
    fun texts(): List<String> = nodes().flatMap { it.labels() }

    /** Whether this element or one inside it shows [label]. */
    fun SemanticsNode.shows(label: String): Boolean = labels().any { label in it } || children.any { it.shows(label) }

    /**
     * Clicks the innermost clickable element showing [label], the last such or with [first] the
     * first; without a label, the first clickable (the orb).
     */
    fun click(label: String? = null, first: Boolean = false) {
        val clickable = nodes().filter { SemanticsActions.OnClick in it.config }
        val showing = clickable.filter { label != null && it.shows(label) }
        val innermost = showing.filter { n -> showing.none { m -> generateSequence(m.parent) { it.parent }.any { it.id == n.id } } }
        val target = (if (label == null) clickable.firstOrNull() else if (first) innermost.firstOrNull() else innermost.lastOrNull())
            ?: error("nothing clickable shows «$label»; on screen: ${texts()}")
        click(target)
    }

    fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(FRAME)
    }
}

/** Updates [sub] through the view model, as the servers screen does, and returns its result. */
fun MainViewModel.updated(sub: Subscription): Pair<Boolean, String> {
    var result: Pair<Boolean, String>? = null
    updateSubscription(sub.id) { ok, reason -> result = ok to reason }
    TestSupport.waitUntil(what = "update of ${sub.url}") { result != null }
    return result!!
}
