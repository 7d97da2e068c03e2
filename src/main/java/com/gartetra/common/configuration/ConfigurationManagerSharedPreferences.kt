/*
 * Stores a Configuration as JSON in the default SharedPreferences, together with the build version
 * it was saved under. At startup, deleteRemoteConfigIfNeeded drops the stored JSON when that
 * version differs from the current build, so getLocalConfiguration then returns null.
 * saveRemoteConfig writes the JSON first and then records the version. All writes use apply(), so
 * the write to disk happens asynchronously.
 */
package com.gartetra.common.configuration

import android.content.Context
import android.preference.PreferenceManager

import com.google.gson.Gson

internal object ConfigurationManagerSharedPreferences {

    private const val REMOTE_CONFIG = "remote_config"
    private const val REMOTE_CONFIG_LAST_SAVED = "remote_config_last_saved"

    // Internal functions

    @JvmStatic
    internal fun deleteRemoteConfigIfNeeded(context: Context, buildVersion: Int) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // If nothing has been saved, the stored version reads as 0, so build 5 removes the JSON
        // and build 0 keeps it; the version entry itself is never removed here.
        if (checkIfLastSavedShouldBeRemoved(context, buildVersion)) {
            sharedPreferences.edit().remove(REMOTE_CONFIG).apply()
        }
    }

    /**
     * A null buildVersion is stored as 0.
     */
    @JvmStatic
    internal fun saveRemoteConfig(context: Context, configuration: Configuration, buildVersion: Int? = 0) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val jsonConfig = Gson().toJson(configuration)
        sharedPreferences.edit().putString(REMOTE_CONFIG, jsonConfig).apply()
        saveCurrentVersion(context, buildVersion)
    }

    @JvmStatic
    internal fun getLocalConfiguration(context: Context): Configuration? {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val config = sharedPreferences.getString(REMOTE_CONFIG, null)
        config?.let {
            // Gson parse errors are not caught here and reach the caller.
            return Gson().fromJson(it, Configuration::class.java)
        }
        return null
    }

    // Private methods

    private fun saveCurrentVersion(context: Context, buildVersion: Int? = 0) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPreferences.edit().putInt(REMOTE_CONFIG_LAST_SAVED, buildVersion ?: 0).apply()
    }

    private fun checkIfLastSavedShouldBeRemoved(context: Context, buildVersion: Int) =
        getLastSavedVersion(context) != buildVersion

    private fun getLastSavedVersion(context: Context): Int {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPreferences.getInt(REMOTE_CONFIG_LAST_SAVED, 0)
    }

    /**
     * Reads VERSION_CODE by reflection from the BuildConfig class in the context's package;
     * returns -1 if any exception occurs, for example when the class or field is missing or the
     * value is not an Int.
     */
    @JvmStatic
    fun getVersionCode(context: Context): Int {
        try {
            val buildConfigClass = Class.forName("${context.packageName}.BuildConfig")
            return buildConfigClass.getField("VERSION_CODE").get(null) as Int
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1
    }
}
