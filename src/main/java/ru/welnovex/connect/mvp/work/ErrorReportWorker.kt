/*
 * Sends diagnostics in a WorkManager coroutine worker. doWork initializes AppStore, reads an
 * optional event id from the input data and passes it to ErrorReporter.flush on the IO dispatcher.
 * When the work runs in the foreground, getForegroundInfo supplies a silent, ongoing notification.
 * Its minimum-importance channel is created the first time it is needed. Failures are swallowed,
 * so the work is never retried.
 */
package ru.welnovex.connect.mvp.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.welnovex.connect.mvp.R
import ru.welnovex.connect.mvp.diag.ErrorReporter
import ru.welnovex.connect.mvp.store.AppStore

/**
 * Фоновая отправка диагностики через WorkManager.
 */
class ErrorReportWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Pairs the fixed NOTIF_ID with the notification built below.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return ForegroundInfo(NOTIF_ID, notification())
    }

    private fun notification(): Notification {
        // Канал с минимальной важностью, чтобы уведомление не мешало.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = applicationContext.getSystemService(NotificationManager::class.java)
            // Creates the channel only when it is missing, so repeated calls reuse it. A null
            // NotificationManager skips creation.
            if (nm?.getNotificationChannel(CHANNEL_ID) == null) {
                nm?.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID, "Диагностика",
                        NotificationManager.IMPORTANCE_MIN,
                    )
                )
            }
        }
        // Below API 26 no channel is created and the compat builder ignores the channel id.
        // PRIORITY_MIN then keeps the notification low-key.
        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle("Demo VPN")
            .setContentText("Отправка диагностики…")
            .setSmallIcon(R.drawable.ic_vpn)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // runCatching discards any exception from init or flush, so the success result below is
        // returned regardless.
        runCatching {
            // В процессе Worker'а app может быть не инициализирован — поднимаем AppStore.
            AppStore.init(applicationContext)
            // Null when the request carries no event id. It is passed to flush unchanged.
            val id = inputData.getString(KEY_EVENT_ID)
            ErrorReporter.flush(applicationContext, id)
        }
        // Всегда success, даже если отправка не удалась.
        Result.success()
    }

    companion object {
        const val KEY_EVENT_ID = "event_id"
        private const val CHANNEL_ID = "welnovex_diagnostics"
        private const val NOTIF_ID = 4711
    }
}
