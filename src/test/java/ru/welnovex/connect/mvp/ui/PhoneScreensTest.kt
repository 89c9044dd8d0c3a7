/*
 * Exercises MainActivity's phone UI under Robolectric on a fixed 360×640 dp screen: selecting and
 * updating servers, refusing an unsigned link, pinging, settings switches, sending a subscription
 * to a TV, routing rules, update checks and split tunnelling. Each test begins with started(),
 * then clicks texts and types into fields through the Compose semantics tree, and checks the
 * results in AppStore, VpnController, the vendor stub and ShadowXray.
 */
package ru.welnovex.connect.mvp.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import ru.welnovex.connect.mvp.MainActivity
import ru.welnovex.connect.mvp.MainViewModel
import ru.welnovex.connect.mvp.TestSupport
import ru.welnovex.connect.mvp.TestSupport.app
import ru.welnovex.connect.mvp.TestSupport.click
import ru.welnovex.connect.mvp.TestSupport.shows
import ru.welnovex.connect.mvp.TestSupport.texts
import ru.welnovex.connect.mvp.TestSupport.vendor
import ru.welnovex.connect.mvp.TestSupport.waitUntil
import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.model.displayName
import ru.welnovex.connect.mvp.net.TvPairingClient
import ru.welnovex.connect.mvp.store.AppStore
import ru.welnovex.connect.mvp.updated
import ru.welnovex.connect.mvp.util.ServiceUrl
import ru.welnovex.connect.stubs.ShadowXray
import ru.welnovex.connect.vendor.VendorServer

/** The phone app's servers and settings screens, driven through the started MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class PhoneScreensTest {

    private lateinit var activity: MainActivity

    /**
     * Stores a subscription, passes it to MainViewModel.updated and grants VPN permission ahead of
     * time (a null prepare result). It then waits for Главная, so each test begins on a drawn home
     * screen.
     */
    private fun started() {
        MainViewModel(app).updated(TestSupport.storedSubscription())
        ShadowVpnService.setPrepareResult(null)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("Главная")
    }

    /**
     * Matches a substring of any text, so "Серверов: 1" also matches a longer line that holds it.
     */
    private fun waitFor(text: String) = waitUntil(what = "«$text» on screen") { texts().any { text in it } }

    /** Types into the field labelled [label], or the last field on screen. */
    private fun type(text: String, label: String? = null) {
        val field = TestSupport.nodes().last { SemanticsActions.SetText in it.config && (label == null || it.shows(label)) }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        waitUntil { true }
    }

    @Test
    fun serverTapSelectsThenTheSubscriptionUpdatesAndIsDeletedAndALinkIsRefused() {
        started()
        val servers = AppStore.data.value.servers
        // Any server but the selected one, so the tap has to change the selection.
        val pick = servers.first { it.id != AppStore.data.value.selectedServerId }
        click("Серверы")
        waitFor(pick.displayName)
        click(pick.displayName)
        assertEquals(pick.id, AppStore.data.value.selectedServerId)
        // The dialog opens on a stale count, and shows the stored one after its update.
        AppStore.updateSubscription(AppStore.data.value.subscriptions[0].id, servers.take(1))
        waitUntil { true }
        click("Тест")
        // servers.take(1) leaves one stored server, so the dialog's count (1) and the count after
        // Обновить (the full list again) differ, and the refresh shows.
        waitFor("Серверов: 1")
        click("Обновить")
        waitFor("Обновлено: ${servers.size} серверов")
        waitFor("Серверов: ${servers.size}")
        // Удалить is expected to delete at once, with no confirmation step, since the store is
        // checked right after the click.
        click("Удалить")
        assertTrue(AppStore.data.value.subscriptions.isEmpty())
        waitFor("Серверов нет")

        // Adding a link: the signature check refuses it, with the code's message.
        click("Добавить")
        waitFor("Добавить подписку")
        type("https://vpn-provider.example/sub/unsigned")
        click("Добавить")
        assertEquals(
            "Ссылка недействительна. Получите подписку через официальный бот или личный кабинет.",
            ShadowToast.getTextOfLatestToast(),
        )
        assertTrue(AppStore.data.value.subscriptions.isEmpty())
    }

    @Test
    fun pingAllFillsLatenciesFromTheServersEndpoints() {
        started()
        click("Серверы")
        waitFor("Пинг всех")

        click("Пинг всех")

        // Every server must get a latency above zero and leave the pinging state. A null latency
        // counts as 0, so the wait keeps going.
        waitUntil(what = "latencies") { AppStore.data.value.servers.all { (it.latencyMs ?: 0) > 0 && !it.pinging } }
        waitFor(" мс")
    }

    @Test
    fun settingsSwitchReportAndSendToTv() {
        started()
        click("Настройки")
        waitFor("Кнопки управления в уведомлении")
        click("Кнопки управления в уведомлении")
        assertTrue(AppStore.data.value.notificationControls)
        click("Отправить отчёт об ошибке")
        waitFor("отчёт отправлен")
        // The vendor stub records each report. The one expected carries the subscription's uuid
        // (XRAY_SUB) and a ManualReport event.
        assertTrue(vendor.reports.any { it.uuid == TestSupport.XRAY_SUB && "ManualReport" in it.event.toString() })
        click("Отправить подписку на ТВ")
        waitFor("Код с экрана ТВ")
        // Two letters are refused before anything is sent, so the stub holds no pairing under AB.
        type("AB")
        click("Отправить")
        waitFor("Код не распознан")
        assertFalse("AB" in vendor.pendingPairings)
        // A full pair URL with a lower-case code is accepted, and the stub is expected to hold the
        // subscription URL under the upper-cased code, TV77CD.
        type(TvPairingClient.pairUrl("tv77cd"))
        click("Отправить")
        waitFor("Подписка отправлена на ТВ")
        assertEquals(AppStore.data.value.subscriptions[0].url, vendor.pendingPairings["TV77CD"])
    }

    @Test
    fun routingSavedInSettingsGoesIntoTheNextConnect() {
        started()
        click("Настройки")
        waitFor("Напрямую")
        type("bank.example", "Напрямую")
        TestSupport.click(TestSupport.nodes().first {
            SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config && it.shows("Сохранить")
        })
        assertEquals("bank.example", AppStore.data.value.routing.direct)

        click("Главная")
        waitFor("Не подключено")
        // Pressed with no text, click() toggles the connection here: CONNECTED follows the first
        // call and DISCONNECTED the second.
        click()
        waitUntil(what = "CONNECTED") { VpnController.state.value == VpnController.State.CONNECTED }
        // The saved direct domain is expected in the core's config as domain:bank.example, read
        // back from the Xray stub's last start.
        assertTrue(ShadowXray.lastConfig()!!.contains("domain:bank.example"))
        click()
        waitUntil(what = "DISCONNECTED") { VpnController.state.value == VpnController.State.DISCONNECTED }
    }

    @Test
    fun manualUpdateCheckShowsTheNewVersionOrSaysThereIsNone() {
        started()
        click("Настройки")
        waitFor("Проверить обновления")
        click("Проверить обновления")
        waitFor("Доступна версия 1.9.2")
        click("Позже")

        // A panel whose latest version is the app's own.
        val data = File(app.cacheDir, "vendor-data").apply { File("stubs/vendor/data").copyRecursively(this, true) }
        File(data, "version.json").apply { writeText(readText().replace("1.9.2", "1.9.0")) }
        // The copied data has version.json lowered from 1.9.2 to 1.9.0, the version this test
        // takes as the app's own. The app is pointed at this second server for one check, and
        // finally sets back the shared vendor stub's URL even if the wait fails.
        VendorServer(data).start().use { same ->
            System.setProperty(ServiceUrl.PROPERTY, same.baseUrl)
            try {
                click("Проверить обновления")
                waitUntil(what = "no-update notice") { ShadowToast.getTextOfLatestToast() == "Обновлений нет — установлена последняя версия" }
            } finally {
                System.setProperty(ServiceUrl.PROPERTY, vendor.baseUrl)
            }
        }
    }

    @Test
    fun splitTunnelAppIsKeptAndLeftOutOfTheTunnelAtConnect() {
        // Installs a package labelled Reader in Robolectric's package manager, so the app picker
        // has it to list.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.reader"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.reader"; nonLocalizedLabel = "Reader" }
        })
        started()
        click("Настройки")
        waitFor("Раздельный туннель")
        click("Раздельный туннель")
        waitFor("Выбрать приложения")
        click("Выбрать приложения", first = true)
        waitFor("Reader")
        click("Reader")
        assertEquals(setOf("org.example.reader"), AppStore.data.value.excludedApps)
        // Two back presses close the two screens opened above before home is chosen.
        repeat(2) { activity.onBackPressedDispatcher.onBackPressed(); waitUntil { true } }

        click("Главная")
        waitFor("Не подключено")
        click()
        waitUntil(what = "CONNECTED") { VpnController.state.value == VpnController.State.CONNECTED }
        // The count in the log line is expected to match the one excluded package.
        assertTrue(VpnController.logs.value.any { it.endsWith("Split tunneling: 1 прил. в обходе VPN") })
    }
}
