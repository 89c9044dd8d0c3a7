/*
 * Refreshes all stored subscriptions in the background. It schedules itself as unique periodic
 * work every REFRESH_INTERVAL_HOURS hours, and that work runs only while a network is connected.
 * doWork initializes AppStore and GeoAssets, then fetches each subscription in turn, stores
 * non-empty server lists and logs results through VpnController.log. A failing subscription is
 * logged and skipped. Only a failure outside that loop makes WorkManager retry.
 */
package ru.welnovex.connect.mvp.work

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.store.AppStore
import ru.welnovex.connect.mvp.sub.GeoAssets
import ru.welnovex.connect.mvp.sub.SubscriptionFetcher

/**
 * Фоновое обновление подписок. Запускается каждые 3 часа через
 * WorkManager PeriodicWorkRequest.
 */
class SubscriptionRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        try {
            // AppStore must be initialized before its data is read below. GeoAssets is initialized
            // alongside it before any fetch.
            AppStore.init(applicationContext)
            GeoAssets.init(applicationContext)

            val subs = AppStore.data.value.subscriptions
            // With no subscriptions the work succeeds without logging anything.
            if (subs.isEmpty()) return Result.success()

            VpnController.log("[bg] Фоновое обновление подписки (каждые ${REFRESH_INTERVAL_HOURS}ч)…")

            for (sub in subs) {
                try {
                    val result = SubscriptionFetcher.fetch(sub, applicationContext)
                    result.errors.forEach { VpnController.log("[bg] [sub] $it") }
                    // An empty server list leaves the previous servers in place. The announce,
                    // subInfo and action values from that result are then not stored either.
                    if (result.servers.isNotEmpty()) {
                        AppStore.updateSubscription(sub.id, result.servers, result.announce, result.subInfo, result.action)
                        // Example: 5 servers, 2 of them placeholders, logs "5 серв. (3 реальных)".
                        VpnController.log("[bg] «${sub.name}»: обновлено — ${result.servers.size} серв. (${result.servers.count { !it.isPlaceholder }} реальных)")
                    } else {
                        VpnController.log("[bg] «${sub.name}»: пустой ответ — оставляем прежние серверы")
                    }
                } catch (e: Exception) {
                    // Catching per subscription lets the remaining subscriptions still refresh.
                    VpnController.log("[bg] «${sub.name}»: ошибка — ${e.javaClass.simpleName}: ${e.message}")
                }
            }
            return Result.success()
        } catch (e: Exception) {
            VpnController.log("[bg] Фоновое обновление не удалось: ${e.javaClass.simpleName}")
            // Reached only for exceptions outside the per-subscription catch, such as those from
            // initialization or reading the data.
            return Result.retry()
        }
    }

    companion object {
        private const val UNIQUE_NAME = "subscription-refresh"
        const val REFRESH_INTERVAL_HOURS = 3L

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequest.Builder(
                SubscriptionRefreshWorker::class.java,
                REFRESH_INTERVAL_HOURS, TimeUnit.HOURS,
            )
                .setConstraints(constraints)
                .build()

            // KEEP leaves an already enqueued request untouched, so calling schedule again does
            // not restart the 3-hour period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
