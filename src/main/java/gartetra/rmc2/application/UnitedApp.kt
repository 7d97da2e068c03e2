/*
 * Application subclass that links the app-wide manager to the inherited configuration loader and
 * starts crash reporting and push notifications. onCreate builds the manager before the base class
 * starts loading. When loading completes, onConfigurationLoadCompleted hands the app to the
 * manager's fillConfiguration. getInstance gives static access to the app once onCreate has stored
 * it.
 */
package gartetra.rmc2.application

import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.onesignal.OneSignal
import com.gartetra.common.ApplicationConfiguration
import gartetra.rmc2.BuildConfig
import gartetra.rmc2.ConfigKey

class UnitedApp : ApplicationConfiguration() {
    var manager: ApplicationManager? = null
    fun startInterstitial() {

    }

    var alreadyAnimated: Boolean = false

    fun <T> getConfigurationValue(key: ConfigKey): T {
        // Looks the value up by the enum constant's name; the cast is unchecked, so a wrong T
        // fails only where the result is used.
        return getConfigurationValue<T>(key.name) as T
    }
    val bottomAdv: String?
        get() = null

    override fun onConfigurationLoadCompleted() {
        super.onConfigurationLoadCompleted()
        // Skipped silently when manager is null.
        manager?.fillConfiguration(this)
    }

    override fun getEncryptedKey(): String =
        "\"ENCRYPTION_KEY_PLACEHOLDER\""

    override fun getBuildVersion(): Int =
        BuildConfig.VERSION_CODE

    override fun onCreate() {
        // Assigned before super.onCreate starts the configuration loader, whose completion fills it.
        manager = ApplicationManager(this.applicationContext)
        super.onCreate()
        // Stored after super.onCreate, so getInstance throws a NullPointerException if it is
        // called before this line runs.
        instance = this
        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()
    }

    companion object {
        const val TAG = "UnitedApp"
        private var instance: UnitedApp? = null

        private fun setInstance(app: UnitedApp) {
            instance = app
        }

        fun getInstance(): UnitedApp {
            return instance!!
        }
    }
}
