/*
 * Sends a manual error report and publishes its result to Compose state.
 */
package ru.welnovex.connect.mvp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.welnovex.connect.mvp.diag.ErrorReporter

internal suspend fun sendReport(context: Context, result: MutableState<ErrorReporter.ManualResult?>, sending: MutableState<Boolean>) {
    result.value = ErrorReporter.sendManual(context)
    // Cleared after the result is set.
    sending.value = false
}
