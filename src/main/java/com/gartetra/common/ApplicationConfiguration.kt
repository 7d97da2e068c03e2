package com.gartetra.common

import android.app.Application
import android.content.Context

import com.gartetra.common.configuration.ConfigurationEvents
import com.gartetra.common.configuration.ConfigurationManager

/**
 * The subclass must be the manifest's application class, because getInstance casts the application
 * context to this type.
 */
abstract class ApplicationConfiguration : Application(), ConfigurationEvents {

    var isConfigurationReadable = false
        private set

    var isConfigurationLoaded = false
        private set

    var configurationEvents: ConfigurationEvents? = null

    private var configurationManager: ConfigurationManager? = null

    private var runConfigurationReadable: Runnable? = null

    /**
     * Runs on the loader thread after the download step, and only if it is set before loading
     * finishes.
     */
    fun setRunConfigurationReadable(runConfigurationReadable: Runnable) {
        this.runConfigurationReadable = runConfigurationReadable
    }

    /**
     * Set sandbox mode. Default value = false
     */
    fun setSandBox(sandBox: Boolean) {
        // Has no effect before onCreate, while the manager is still null.
        configurationManager?.setSandbox(sandBox)
    }

    /**
     * Path of default local configuration file. If you want to set a new value
     * override this function
     * @return path of default configuration file.
     */
    open fun getLocalConfigPath() = "config.json"

    /**
     * If you want to decode the secured data from config files
     * set the value of the key which was used for encryption
     * of data of the config files
     *
     * @return The encryption Key of the application.
     */
    abstract fun getEncryptedKey(): String

    /**
     * If application is working in sandbox mode, override this function to true
     * @return True if application is working in sandbox mode, otherwise false
     */
    open fun getSandbox(): Boolean = false

    /**
     * Current build number of the application. This param is needed to
     * handle the saved remote config stored in SharedPreferences.
     * If build version is changed, the updated remote config file is deleted.
     * @return Current version of the application
     */
    abstract fun getBuildVersion(): Int

    /**
     * Loading runs on the manager's own thread, so both callbacks below arrive on that thread and
     * not on the main thread.
     */
    override fun onCreate() {
        super.onCreate()
        configurationManager = ConfigurationManager(applicationContext,
                getLocalConfigPath(),
                getBuildVersion(),
                getEncryptedKey())
                .setSandbox(getSandbox())
                .setConfigurationEvents(this)
                .load()
    }

    override fun onConfigurationLoadCompleted() {
        configurationEvents?.onConfigurationLoadCompleted()
        runConfigurationReadable?.run()
        // The flag is set only after both callbacks, so code they run still sees
        // isConfigurationLoaded as false.
        isConfigurationLoaded = true
    }

    override fun onConfigurationReadable() {
        configurationEvents?.onConfigurationReadable()
        isConfigurationReadable = true
    }

    /**
     * Returns null before onCreate or when the key is absent.
     */
    fun <T> getConfigurationValue(key: String): T? = configurationManager?.getValue(key)

    companion object {
         // Throws ClassCastException if the application does not extend this class. Returns null
         // only for a null context.
         @JvmStatic
         fun getInstance(context: Context?) : ApplicationConfiguration? =
            if (context is Application)
                context as ApplicationConfiguration
            else
                context?.applicationContext as ApplicationConfiguration?

    }

}
