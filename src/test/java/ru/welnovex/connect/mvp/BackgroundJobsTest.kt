package ru.welnovex.connect.mvp

import android.content.Intent
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.semantics.SemanticsActions
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ru.welnovex.connect.mvp.TestSupport.XRAY_SUB
import ru.welnovex.connect.mvp.TestSupport.app
import ru.welnovex.connect.mvp.TestSupport.shows
import ru.welnovex.connect.mvp.TestSupport.texts
import ru.welnovex.connect.mvp.TestSupport.vendor
import ru.welnovex.connect.mvp.TestSupport.waitUntil
import ru.welnovex.connect.mvp.store.AppStore
import ru.welnovex.connect.mvp.vpn.WelnovexVpnService
import ru.welnovex.connect.mvp.work.SubscriptionRefreshWorker

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {

    @Test
    fun criticalReportFromTheServiceReachesTheServerThroughTheWorker() {
        val sub = TestSupport.storedSubscription()
        MainViewModel(app).updated(sub)
        // Waits for the report token that the update obtains before the tunnel is started.
        waitUntil(what = "report token") { AppStore.data.value.reportToken != null }
        app.startService(Intent(app, WelnovexVpnService::class.java).setAction(WelnovexVpnService.ACTION_CONNECT))
        waitUntil(what = "CONNECTED") { VpnController.state.value == VpnController.State.CONNECTED }

        // Another VPN app takes the consent well after our tunnel came up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        // A non-null prepare result means this app no longer holds VPN consent, so the onRevoke
        // below reads as consent lost to another app.
        ShadowVpnService.setPrepareResult(Intent())
        TestSupport.vpnService.onRevoke()

        waitUntil(what = "urgent report") {
            // The event value's text form keeps its JSON quotes, hence the quoted name.
            vendor.reports.any { it.urgent && it.event["error_type"].toString() == "\"VpnRevokedConsentLost\"" }
        }
    }

    @Test
    fun announcementIsShownAndItsCloseIsAcknowledged() {
        val sub = TestSupport.storedSubscription()
        MainViewModel(app).updated(sub)
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // The announcement gets twice the default 20 s wait.
        waitUntil(timeoutMs = 40_000, what = "announcement") { texts().contains("Новые серверы") }
        // shows("") is true for any node with some label, since "" is contained in every string.
        // The close control is therefore the last clickable node with no text or description
        // anywhere inside it.
        val close = TestSupport.nodes().last { SemanticsActions.OnClick in it.config && !it.shows("") }
        TestSupport.click(close)

        waitUntil(what = "the close acknowledged") {
            vendor.acks.any { it.uuid == XRAY_SUB && it.id == 101 && it.action == "dismissed" }
        }
    }

    @Test
    fun refreshWorkerUpdatesStoredSubscription() {
        val sub = TestSupport.storedSubscription()
        // The store starts with no servers, so the two that appear can only come from the worker.
        assertTrue(AppStore.serversForSub(sub.id).isEmpty())

        WorkManager.getInstance(app).enqueue(OneTimeWorkRequestBuilder<SubscriptionRefreshWorker>().build())

        waitUntil(what = "refreshed servers") { AppStore.serversForSub(sub.id).size == 2 }
        assertEquals("WELNOVEX BLACK", AppStore.data.value.subscriptions.single().info?.profileTitle)
    }

    @Test
    fun speedTestBroadcastLogsMeasuredDownload() {
        TestSupport.storedSubscription()
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // All extras are strings; the log line below echoes the label and the byte count
        // ("300000").
        app.sendBroadcast(
            Intent("ru.welnovex.connect.SPEEDTEST").putExtra("label", "T1").putExtra("bytes", "300000").putExtra("direct", "1")
        )

        waitUntil(what = "speed test line") { VpnController.logs.value.any { "[T1] DIRECT OK: 300000 bytes" in it } }
    }
}
