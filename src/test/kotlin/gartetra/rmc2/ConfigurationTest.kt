/*
 * Checks how UnitedApp loads its configuration from three places: a copy saved in the default
 * shared preferences, the remote file on the local server, and config.json in the assets. restart
 * clears the preferences, optionally saves a configuration with a build version, reruns the app's
 * onCreate and records the readable, completed and loaded events in order. Tests then read values
 * through getConfigurationValue and the stored preference string. They cover the preference for
 * the saved copy, its encrypted keys and sandbox variants, a copy from another build, a failed
 * download, reads during the readable callback and the parser's lists.
 */
package gartetra.rmc2

import android.preference.PreferenceManager
import com.gartetra.common.configuration.ConfigurationEvents
import gartetra.rmc2.application.ApplicationManager
import gartetra.rmc2.application.UnitedApp
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The configuration loading of UnitedApp's own start (ConfigurationManager, ApplicationManager, ConfigurationParser). */
@RunWith(RobolectricTestRunner::class)
class ConfigurationTest : LocalServerTest() {
    companion object {
        /**
         * A ConfigurationURL that the first test expects to fail to download, so the saved values
         * stay.
         */
        private const val MISSING = "http://127.0.0.1:8765/missing.json"
    }

    /**
     * A getter, so each read sees the application as it is after any onCreate.
     */
    private val app get() = RuntimeEnvironment.getApplication() as UnitedApp
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Returns null for a key the loaded configuration lacks.
     */
    private fun value(key: String) = app.getConfigurationValue<Any>(key)
    private fun assetConfig() = JSONObject(app.assets.open("config.json").reader().readText())

    /**
     * Lets the start Robolectric made finish, saves [saved] as the app would (version [version]),
     * then starts the app again through its own onCreate; returns the loading events in order.
     */
    private fun restart(saved: JSONObject?, version: Int = 24): List<String> {
        // The first load must end first, or its events and manager could mix with those of the
        // restart.
        waitFor("the first start") { app.manager?.isLoadCompleted == true }
        // clear() also removes any saved version; commit() writes synchronously, so the following
        // onCreate reads the new state.
        prefs.edit().clear().apply {
            if (saved != null) putString("remote_config", saved.toString()).putInt("remote_config_last_saved", version)
        }.commit()
        // Synchronized, as the configuration callbacks may run off the test thread.
        val events = Collections.synchronizedList(mutableListOf<String>())
        // Set before onCreate, since readable and completed are raised during the load it starts.
        app.configurationEvents = object : ConfigurationEvents {
            override fun onConfigurationReadable() { events += "readable" }
            override fun onConfigurationLoadCompleted() { events += "completed" }
        }
        app.onCreate()
        // Can only be set after onCreate, which creates the new manager; the expected order puts
        // loaded after completed, so the listener is in place in time.
        app.manager!!.onManagerLoaded = object : ApplicationManager.OnManagerLoaded {
            override fun onLoadCompleted() { events += "loaded" }
        }
        waitFor("the configuration") { app.manager!!.isLoadCompleted }
        return events
    }

    /**
     * Wraps the pairs as {"config": {...}}, the shape the app saves.
     */
    private fun config(vararg pairs: Pair<String, Any>) = JSONObject().put("config", JSONObject(mapOf(*pairs)))

    @Test
    fun savedConfigurationIsPreferredKeptEncryptedAndKeptWhenTheRemoteIsMissing() {
        val events = restart(config("SharingMessage" to "saved", "ApiKey" to "k-plain", "SandboxApiKey" to "k-sandbox",
            "SandboxSharingMessage" to "sandbox", "ConfigurationURL" to MISSING))

        // Readable, completed and loaded arrive once each, in this order.
        assertEquals(listOf("readable", "completed", "loaded"), events)
        assertEquals("saved", value("SharingMessage"))
        // Channels exists only in config.json, so null shows the asset file was not merged into a
        // saved configuration of this build.
        assertNull("config.json is not read", value("Channels"))
        assertEquals("k-plain", value("ApiKey"))
        val stored = prefs.getString("remote_config", null)!!
        // The stored ApiKey sits between # signs, and neither plain key appears anywhere in the
        // stored string.
        assertTrue(stored, Regex("\"ApiKey\":\"#[^#\"]+#\"").containsMatchIn(stored))
        assertFalse(stored.contains("k-plain") || stored.contains("k-sandbox"))

        // In sandbox mode a Sandbox-prefixed key takes the place of its plain key, and a key
        // without one, like ConfigurationURL, keeps its value.
        app.setSandBox(true)
        assertEquals("sandbox", value("SharingMessage"))
        assertEquals("k-sandbox", value("ApiKey"))
        assertEquals(MISSING, value("ConfigurationURL"))
    }

    @Test
    fun savedConfigurationOfAnotherBuildIsDroppedAndTheRemoteOneMergedAndSaved() {
        // Version 23 differs from the 24 the app writes, so the saved copy is dropped and its
        // OldOnly key disappears.
        val events = restart(config("SharingMessage" to "old build", "OldOnly" to "x"), version = 23)

        assertEquals(listOf("readable", "completed", "loaded"), events)
        // The file the local server serves, read from disk to compare against.
        val remote = JSONObject(File("stubs/server/data/remote_config.json").readText()).getJSONObject("config")
        assertEquals(remote.getString("SharingMessage"), value("SharingMessage"))
        assertEquals(remote.getString("ApiSecret"), value("ApiSecret"))
        // iTunesApiUrl comes from the assets, so the result merges config.json with the remote
        // values.
        assertEquals(assetConfig().getJSONObject("config").getString("iTunesApiUrl"), value("iTunesApiUrl"))
        assertNull(value("OldOnly"))
        assertEquals(4, app.manager!!.genres!!.size)

        // After the merge the app saves again, with its own version 24.
        assertEquals(24, prefs.getInt("remote_config_last_saved", 0))
        val stored = JSONObject(prefs.getString("remote_config", null)!!).getJSONObject("config")
        assertEquals(remote.getString("SharingMessage"), stored.getString("SharingMessage"))
        // The saved copy keeps the asset Channels and stores ApiSecret in the # form.
        assertTrue(stored.has("Channels") && stored.getString("ApiSecret").matches(Regex("#.+#")))
    }

    @Test
    fun aFailedDownloadKeepsTheCurrentConfigurationAndStillCompletes() {
        // A ConfigurationURL whose download fails, as the test's name says.
        val events = restart(config("SharingMessage" to "saved", "ConfigurationURL" to "http://127.0.0.1:9/config.json"))

        assertEquals(listOf("readable", "completed", "loaded"), events)
        assertEquals("saved", value("SharingMessage"))
    }

    @Test
    fun aValueReadInTheReadableCallbackWhileAnotherThreadWaitsIsAnsweredToBoth() {
        waitFor("the first start") { app.manager?.isLoadCompleted == true }
        val inCallback = CountDownLatch(1)
        val answers = Collections.synchronizedList(mutableListOf<Any?>())
        app.configurationEvents = object : ConfigurationEvents {
            override fun onConfigurationReadable() {
                inCallback.countDown()
                Thread.sleep(300) // the other thread is waiting for the configuration by now
                answers += value("SharingMessage")
            }
            override fun onConfigurationLoadCompleted() {}
        }
        app.onCreate()
        // The second reader starts only once the callback is running.
        inCallback.await()
        thread(isDaemon = true) { answers += value("SharingMessage") }
        // A 5 second limit, so a reader that never gets an answer fails the test instead of
        // hanging it.
        waitFor("both answers", 5) { answers.size == 2 }
        // Both readers receive the same value.
        assertEquals(1, answers.toSet().size)
    }

    @Test
    fun parserFillsEveryListWithEachGenresChannelsInTheGenresOrder() {
        waitFor("the start") { app.manager?.isLoadCompleted == true }
        val manager = app.manager!!
        val config = assetConfig().getJSONObject("config")

        assertEquals(config.getJSONArray("Channels").length(), manager.channels!!.size)
        // Each genre's channelsList holds its channels by lcn in the order the genre lists them,
        // so Pop gives 201, 203, 202 rather than sorted lcns.
        manager.genres!!.forEach { assertEquals(it.channels, it.channelsList.map { c -> c.lcn }) }
        assertEquals(listOf(201, 203, 202), manager.genres!!.first { it.name == "Pop" }.channelsList.map { it.lcn })
        assertEquals(config.getJSONArray("MoodsWindows").length(), manager.moodsWindows!!.size)
        // The artists come from the artists.json asset.
        assertEquals(JSONArray(app.assets.open("artists.json").reader().readText()).length(), manager.artists!!.size)
    }

    @Test
    fun aMalformedListGivesNullForThatListOnlyAndNoUrlStillCompletes() {
        // Genres becomes a string instead of a list, and removing ConfigurationURL leaves nothing
        // to download.
        val saved = assetConfig().apply { getJSONObject("config").put("Genres", "not a list").remove("ConfigurationURL") }
        val events = restart(saved)

        assertEquals(listOf("readable", "completed", "loaded"), events)
        // Only the malformed list is null; channels and moods windows are still parsed.
        assertNull(app.manager!!.genres)
        assertEquals(12, app.manager!!.channels!!.size)
        assertTrue(app.manager!!.moodsWindows!!.isNotEmpty())
    }
}
