/*
 * Sets up the process once at start. It starts Koin with the view-model, UI and SDK modules, then
 * initialises DebugConfig. It plants one Timber tree that passes each log to four loggers: logcat,
 * a file, Crashlytics and an HTTP logger. Last, it creates the download notification channel.
 */
package dalrenia.dgis.ru

import android.app.Application
import dalrenia.dgis.ru.di.sdkModule
import dalrenia.dgis.ru.di.uiModule
import dalrenia.dgis.ru.di.viewModelModule
import dalrenia.dgis.ru.logging.CrashlyticsLogger
import dalrenia.dgis.ru.logging.DebugTree
import dalrenia.dgis.ru.logging.FileLogger
import dalrenia.dgis.ru.logging.HttpLogger
import dalrenia.dgis.ru.logging.LogcatLogger
import dalrenia.dgis.ru.logging.ReleaseTree
import dalrenia.dgis.ru.utils.DebugConfig
import dalrenia.dgis.ru.utils.DeviceUtils
import dalrenia.dgis.ru.utils.NotificationUtils
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import timber.log.Timber

class DalreniaApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Koin starts before anything else, because BridgeDelegate and the view models resolve
        // their dependencies from it on first use.
        startKoin {
            androidContext(this@DalreniaApp)
            modules(viewModelModule, uiModule, sdkModule)
        }
        DebugConfig.init(this)

        val loggers = listOf(
            LogcatLogger(),
            FileLogger(this),
            CrashlyticsLogger(),
            HttpLogger(this, DeviceUtils.getSecureDeviceId(this))
        )
        // Debug and release builds get different trees, but both feed the same four loggers.
        Timber.plant(if (BuildConfig.DEBUG) DebugTree(loggers) else ReleaseTree(loggers))

        NotificationUtils.createDownloadNotificationChannel(this)
    }
}
