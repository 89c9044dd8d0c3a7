package ru.welnovex.connect.mvp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import ru.welnovex.connect.mvp.TestSupport.waitUntil
import ru.welnovex.connect.mvp.tv.TvActivity

/**
 * The README's start (not one of the tests): the phone app (AppStart#phone) or the TV app
 * (AppStart#tv) under Robolectric with the stand-ins of stubs/ and the vendor's services stand-in on loopback.
 * -Dwelnovex.seed=1 stores the stand-in's subscription first; with it, -Dwelnovex.connect=1 taps
 * connect, then disconnect. Prints the texts on screen and renders it to a PNG file where native
 * graphics run (-Drobolectric.graphicsMode=NATIVE, Linux x86-64).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun phone() = start(MainActivity::class.java, "phone")

    @Test
    @Config(qualifiers = "w960dp-h540dp-television-xhdpi")
    fun tv() = start(TvActivity::class.java, "tv")

    private fun start(activityClass: Class<out Activity>, name: String) {
        println("Vendor services stand-in: ${TestSupport.vendor.baseUrl}")
        if (System.getProperty("welnovex.seed") != null) {
            val sub = TestSupport.storedSubscription()
            MainViewModel(TestSupport.app).updated(sub)
        }
        ShadowVpnService.setPrepareResult(null)
        val activity = Robolectric.buildActivity(activityClass).setup().get()
        show(activity, name)
        if (System.getProperty("welnovex.connect") != null) {
            for (want in listOf(VpnController.State.CONNECTED, VpnController.State.DISCONNECTED)) {
                // The phone's orb, or the TV's button.
                TestSupport.click(if (name == "phone") null else if (want == VpnController.State.CONNECTED) "Подключить" else "Отключить")
                waitUntil(what = want.name) { VpnController.state.value == want }
                show(activity, "$name-${want.name.lowercase()}")
            }
        }
    }

    private fun show(activity: Activity, name: String) {
        var frames = 0
        waitUntil(what = "the screen to settle") { ++frames > 60 }
        println("== $name: on screen ==")
        TestSupport.texts().forEach { println("  $it") }
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") {
            println("(no PNG: screen rendering needs Robolectric's native graphics, Linux x86-64)")
            return
        }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/start-$name.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen rendered to $png")
    }
}
