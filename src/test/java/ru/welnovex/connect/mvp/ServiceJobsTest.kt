package ru.welnovex.connect.mvp

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.welnovex.connect.mvp.TestSupport.XRAY_SUB
import ru.welnovex.connect.mvp.TestSupport.app
import ru.welnovex.connect.mvp.TestSupport.vendor
import ru.welnovex.connect.mvp.TestSupport.waitUntil
import ru.welnovex.connect.mvp.diag.ErrorReporter
import ru.welnovex.connect.mvp.diag.Severity
import ru.welnovex.connect.mvp.net.TvPairingClient
import ru.welnovex.connect.mvp.store.AppStore

@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {

    @Test
    fun startChecksForUpdateAndKeepsTheTokens() {
        TestSupport.storedSubscription(XRAY_SUB)
        val vm = MainViewModel(app)

        // Constructing the view model is what starts the update check and the token fetch.
        waitUntil(what = "update notice") { vm.update.value != null }
        assertEquals("1.9.2", vm.update.value!!.latestVersion)
        assertEquals(vendor.reportToken(XRAY_SUB), AppStore.data.value.reportToken)
        assertEquals(vendor.announcementToken(XRAY_SUB), AppStore.data.value.announcementToken)
    }

    @Test
    fun errorReportIsQueuedThenSent() {
        TestSupport.storedSubscription(XRAY_SUB)
        val vm = MainViewModel(app)
        waitUntil(what = "report token") { AppStore.data.value.reportToken != null }

        ErrorReporter.report(Severity.ERROR, "TunnelDown", "туннель упал")
        // report only queues the error; flush then sends it and returns DONE.
        waitUntil(what = "queued report") { !ErrorReporter.queue(app).isEmpty() }
        assertEquals(ErrorReporter.FlushResult.DONE, ErrorReporter.flush(app))

        // The last report for this subscription is the one just flushed.
        val sent = vendor.reports.last { it.uuid == XRAY_SUB }
        assertEquals("\"TunnelDown\"", sent.event["error_type"].toString())
        assertTrue(ErrorReporter.queue(app).isEmpty())
    }

    @Test
    fun subscriptionSentToTvIsTakenByItsPoll() {
        val sub = TestSupport.storedSubscription(XRAY_SUB)
        val vm = MainViewModel(app)
        var result: TvPairingClient.SendResult? = null

        vm.sendSubscriptionToTv("TV42AB") { result = it }
        waitUntil(what = "send result") { result != null }

        assertEquals(TvPairingClient.SendResult.Ok, result)
        assertEquals(sub.url, runBlocking { TvPairingClient.poll("TV42AB") })
        // A second poll of the same code returns null, so a code hands its subscription over once.
        assertNull("a code is taken once", runBlocking { TvPairingClient.poll("TV42AB") })
    }
}
