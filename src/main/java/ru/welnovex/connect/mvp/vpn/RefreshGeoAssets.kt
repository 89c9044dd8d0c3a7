/*
 * Runs one background fetch of the subscription, then checks the geo files on disk to pick the
 * user hint. Success is judged only by whether the files are present afterwards.
 */
package ru.welnovex.connect.mvp.vpn

import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.model.Subscription
import ru.welnovex.connect.mvp.sub.GeoAssets
import ru.welnovex.connect.mvp.sub.SubscriptionFetcher

/**
 * Повторная загрузка гео-файлов в фоне. По итогу выставляет пользователю подсказку;
 * флаг [WelnovexVpnService.geoRefreshInFlight] сбрасывается в любом случае.
 */
internal suspend fun WelnovexVpnService.refreshGeoAssets(sub: Subscription) {
    try {
        VpnController.log("geodata: пробую загрузить гео-файлы заново…")
        // The fetch result is ignored; only the availability check below decides which hint is
        // shown.
        SubscriptionFetcher.fetch(sub, applicationContext)
        if (GeoAssets.available()) {
            VpnController.log("geodata: файлы загружены — можно подключаться")
            VpnController.setError("Данные конфигурации загружены — нажмите «Подключиться» ещё раз.")
        } else {
            VpnController.log("geodata: загрузить не удалось")
            VpnController.setError("Не удалось загрузить данные конфигурации. Обновите подписку и повторите.")
        }
    } catch (e: Exception) {
        // An exception is only logged, so no new user hint is set in that case.
        VpnController.log("geodata: ошибка загрузки — ${e.javaClass.simpleName}: ${e.message}")
    } finally {
        // Placed in finally so a throwing fetch cannot leave the flag stuck at true.
        geoRefreshInFlight.set(false)
    }
}
