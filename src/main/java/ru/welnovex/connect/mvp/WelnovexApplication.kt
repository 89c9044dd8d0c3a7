package ru.welnovex.connect.mvp

import android.app.Application
import androidx.work.Configuration
import ru.welnovex.connect.mvp.announce.AnnouncementCenter
import ru.welnovex.connect.mvp.diag.ErrorReporter

/**
 * Процесс приложения: отчёты об ошибках и опрос объявлений запускаются здесь, какой бы компонент
 * (активность, VPN-сервис, worker) ни стартовал первым. WorkManager инициализируется по требованию
 * через [Configuration.Provider].
 */
open class WelnovexApplication : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        ErrorReporter.init(this)
        AnnouncementCenter.start(this)
    }
}
