package ru.welnovex.connect.mvp

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.welnovex.connect.mvp.diag.ErrorReporter
import ru.welnovex.connect.mvp.model.Subscription
import ru.welnovex.connect.mvp.store.AppStore
import ru.welnovex.connect.mvp.util.ServiceUrl
import ru.welnovex.connect.vendor.VendorServer

/**
 * What the tests share: the vendor's services stand-in on loopback (the app pointed at it by its
 * setting), the app's singletons started again on this test's files, and waiting while the main
 * looper runs.
 */
object TestSupport {
    const val XRAY_SUB = "3f6c2a1e-8b7d-4c52-9e0a-51d2b7c4e901"
    const val SINGBOX_SUB = "9a41d7c0-2e5b-4f18-b6c3-0d8e72f5a6b4"

    val vendor: VendorServer by lazy {
        VendorServer().start().also { System.setProperty(ServiceUrl.PROPERTY, it.baseUrl) }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The objects that keep their first files for the process: as at a process start. */
    fun restartStore() {
        AppStore::class.java.getDeclaredField("file").apply { isAccessible = true }.set(null, null)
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

    fun waitUntil(timeoutMs: Long = 20_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}

/** Updates [sub] through the view model, as the servers screen does, and returns its result. */
fun MainViewModel.updated(sub: Subscription): Pair<Boolean, String> {
    var result: Pair<Boolean, String>? = null
    updateSubscription(sub.id) { ok, reason -> result = ok to reason }
    TestSupport.waitUntil(what = "update of ${sub.url}") { result != null }
    return result!!
}
