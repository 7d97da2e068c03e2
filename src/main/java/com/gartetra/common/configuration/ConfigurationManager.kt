package com.gartetra.common.configuration

import android.content.Context

import com.google.gson.Gson

import java.io.IOException
import java.io.InputStreamReader

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * This class manages the configuration file. The configuration is read,
 * decrypted and accessible via shared lock.
 * The configuration can be saved also in SharedPreferences.
 *
 * When started, the configuration is read from SharedPreferences if it was saved previously,
 * otherwise from the local file. Unsecured values are encrypted and stored in SharedPreferences.
 * Then the configuration at the "ConfigurationURL" value is downloaded, merged into the
 * current one and stored in SharedPreferences.
 */
internal class ConfigurationManager(private val context: Context,
                                    private val pathLocalConfiguration: String,
                                    private val buildVersion: Int,
                                    private val encryptedKey: String) : Thread() {

    private var currentConfiguration: Configuration? = null
    private var configurationEvents: ConfigurationEvents? = null
    private var sandbox = false
    /**
     * Guards currentConfiguration, so getValue blocks while the startup read holds it.
     */
    private val lock = Object()

    override fun run() {
        synchronized(lock) {

            // Must run before the preferences are read. A config saved under another build version
            // is dropped, and the local asset is read instead.
            ConfigurationManagerSharedPreferences.deleteRemoteConfigIfNeeded(context, buildVersion)
            currentConfiguration = ConfigurationManagerSharedPreferences.getLocalConfiguration(context)
            if (currentConfiguration == null)
                currentConfiguration = readLocalConfiguration(context, pathLocalConfiguration)

            // Encrypts plain key or secret values in place. The result is persisted only if
            // something was encrypted.
            if (currentConfiguration != null && CryptConfiguration.isLocalConfigUnsafe(currentConfiguration, encryptedKey)) { // See if there are unsecured keys and save them as encrypted value
                ConfigurationManagerSharedPreferences.saveRemoteConfig(context, currentConfiguration!!, buildVersion)
            }

            // Fired inside the lock. A listener calling getValue re-enters the lock on the same
            // thread, which Java monitors allow.
            configurationEvents?.onConfigurationReadable()
        }

        // The download runs outside the lock, so getValue is not blocked during network I/O.
        // Sandbox mode reads SandboxConfigurationURL first.
        getValue<String>("ConfigurationURL")?.let {

            val client = OkHttpClient()
            val request = Request.Builder()
                    .url(it)
                    .build()
            try {
                val response = client.newCall(request).execute()
                // Any non-200 response keeps the current configuration. Exceptions are only
                // printed, including the one thrown when a remote value is null during the merge.
                if (response.code() == 200) {
                    response.body()?.let {
                        val remoteConfiguration = Gson().fromJson(it.string(), Configuration::class.java)
                        // If no configuration was read earlier, the remote one is not adopted and
                        // nothing is saved. Merging and encrypting hold the lock, so getValue never
                        // reads the map while it changes.
                        synchronized(lock) {
                            currentConfiguration?.let {
                                currentConfiguration = mergeRemoteConfig(it, remoteConfiguration)
                            }
                            // The return value is ignored. The merged result is saved anyway, with
                            // plain key or secret values encrypted first.
                            CryptConfiguration.isLocalConfigUnsafe(currentConfiguration, encryptedKey)
                        }
                        currentConfiguration?.let {
                            ConfigurationManagerSharedPreferences.saveRemoteConfig(context, it, buildVersion)
                        }
                    }
                } else response.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // Fired in every case: with no URL, after a failed download, or after a successful one.
        configurationEvents?.onConfigurationLoadCompleted()

    }

    fun <T> getValue(key: String): T? {
        synchronized(lock) {
            val sandboxKey = "Sandbox$key"
            // Sandbox mode prefers "Sandbox"+key, e.g. SandboxConfigurationURL over
            // ConfigurationURL, and falls back to the plain key when the prefixed one is absent.
            return if (sandbox && currentConfiguration != null && currentConfiguration?.config?.containsKey(sandboxKey) == true)
                CryptConfiguration.getValue(currentConfiguration, sandboxKey, encryptedKey)
            else
                CryptConfiguration.getValue(currentConfiguration, key, encryptedKey)
        }
    }

    /**
     * Returns null when the asset cannot be opened or read. Gson parse errors are not caught here.
     * The asset is closed in either case.
     */
    private fun readLocalConfiguration(context: Context, path: String): Configuration? {
        try {
            val inputStream = context.assets.open(path)
            inputStream.use {
                val streamReader = InputStreamReader(it, "UTF-8")
                return Gson().fromJson(streamReader, Configuration::class.java)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Remote values replace local ones with the same key, and local-only keys survive. Throws if
     * either map is null or a remote value is null.
     */
    private fun mergeRemoteConfig(currentConfiguration: Configuration, remoteConfiguration: Configuration): Configuration {
        synchronized(lock) {
            val currentKeyListIterator = currentConfiguration.config!!.keys.iterator()
            while (currentKeyListIterator.hasNext()) {
                val key = currentKeyListIterator.next()
                if (remoteConfiguration.config!!.containsKey(key)) {
                    currentKeyListIterator.remove()
                }
            }
            remoteConfiguration.config!!.keys.forEach {
                currentConfiguration.config?.put(it, remoteConfiguration.config?.get(it) ?: throw NullPointerException())
            }
            return currentConfiguration
        }
    }

    fun setSandbox(sandbox: Boolean): ConfigurationManager {
        this.sandbox = sandbox
        return this
    }

    fun setConfigurationEvents(configurationEvents: ConfigurationEvents): ConfigurationManager {
        this.configurationEvents = configurationEvents
        return this
    }

    /**
     * This method called to load the configuration and load if needed its encrypted values
     *
     * @return Itself
     */
    fun load(): ConfigurationManager {
        // Starts the thread and returns at once. getValue can return null until the thread has
        // taken the lock. Calling load twice throws, since a thread starts only once.
        this.start()
        return this
    }

}
