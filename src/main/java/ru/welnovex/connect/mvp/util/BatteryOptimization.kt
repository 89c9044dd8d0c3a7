/*
 * Queries the app's battery-optimization exemption through PowerManager and opens the system
 * prompt that asks the user to grant it for this package.
 */
package ru.welnovex.connect.mvp.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/** Исключение приложения из оптимизации батареи, чтобы система не усыпляла туннель. */
object BatteryOptimization {
    fun isIgnoring(activity: Activity): Boolean =
        (activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(activity.packageName)

    @SuppressLint("BatteryLife")
    fun request(activity: Activity) {
        // Any exception from startActivity, such as no activity handling this intent, is
        // swallowed, so the request silently does nothing.
        runCatching {
            activity.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
            )
        }
    }
}
