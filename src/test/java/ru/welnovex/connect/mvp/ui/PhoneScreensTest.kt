package ru.welnovex.connect.mvp.ui

import androidx.compose.ui.semantics.SemanticsActions
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowToast
import ru.welnovex.connect.mvp.MainActivity
import ru.welnovex.connect.mvp.MainViewModel
import ru.welnovex.connect.mvp.TestSupport
import ru.welnovex.connect.mvp.TestSupport.app
import ru.welnovex.connect.mvp.TestSupport.click
import ru.welnovex.connect.mvp.TestSupport.texts
import ru.welnovex.connect.mvp.TestSupport.vendor
import ru.welnovex.connect.mvp.TestSupport.waitUntil
import ru.welnovex.connect.mvp.model.displayName
import ru.welnovex.connect.mvp.store.AppStore
import ru.welnovex.connect.mvp.updated

/** The phone app's servers and settings screens, driven through the started MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class PhoneScreensTest {

    private fun type(text: String) {
        val field = TestSupport.nodes().last { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        waitUntil { true }
    }

    /** Lays the Compose roots out, as a drawn frame would (nothing draws under Robolectric), then waits for [text]. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun waitFor(text: String) = waitUntil(what = "«$text» on screen") {
        fun layOut(v: View) {
            if (v is ViewRootForTest) v.measureAndLayoutForTest() else if (v is ViewGroup) (0 until v.childCount).forEach { layOut(v.getChildAt(it)) }
        }
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList().forEach(::layOut)
        texts().any { text in it }
    }

    /**
     * One test for the two screens: Compose under Robolectric gets no frames in a second
     * activity test of the same run, so the jobs go one after another on one started app.
     */
    @Test
    fun settingsThenServersThenAddingALink() {
        MainViewModel(app).updated(TestSupport.storedSubscription())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("Главная")

        // Settings: a switch saved, a report sent by hand, the subscription sent to a TV.
        click("Настройки")
        waitFor("Кнопки управления в уведомлении")
        click("Кнопки управления в уведомлении")
        assertTrue(AppStore.data.value.notificationControls)
        click("Отправить отчёт об ошибке")
        waitFor("отчёт отправлен")
        assertTrue(vendor.reports.any { it.uuid == TestSupport.XRAY_SUB && "ManualReport" in it.event.toString() })
        click("Отправить подписку на ТВ")
        waitFor("Код с экрана ТВ")
        type("TV77CD")
        click("Отправить")
        waitFor("Подписка отправлена на ТВ")
        click("Закрыть")

        // Servers: a tap selects; the subscription updated from the stand-in, then deleted.
        val servers = AppStore.data.value.servers.filter { !it.isPlaceholder }
        val pick = servers.take(2).first { it.id != AppStore.data.value.selectedServerId }
        click("Серверы")
        waitFor(pick.displayName)
        click(pick.displayName)
        assertEquals(pick.id, AppStore.data.value.selectedServerId)
        click("Тест")
        waitFor("Обновить")
        click("Обновить")
        waitFor("Обновлено: ${servers.size} серверов")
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
}
