/*
 * Holds the app's loaded catalogue and the user's current genre and channel choice, and starts
 * playback from that choice. The application calls fillConfiguration once configuration has
 * loaded. Its callback stores the lists and loads saved settings, then posts completion to the
 * handler so the listener hears of it on the thread that built this manager. setSelectedChannel
 * updates the selected pair, recomputes their list positions, plays the channel through the radio
 * manager and saves it as the last channel. startAutoPlayChannel replays that saved channel when
 * the setting allows.
 */
package gartetra.rmc2.application

import android.content.Context
import android.os.Handler
import android.os.Vibrator
import gartetra.rmc2.application.manager.ConfigurationParser
import gartetra.rmc2.application.manager.RadioManager
import gartetra.rmc2.application.manager.SharedManager
import gartetra.rmc2.ext.getGenre
import gartetra.rmc2.model.Artist
import gartetra.rmc2.model.Channel
import gartetra.rmc2.model.Genre
import gartetra.rmc2.model.SavedSong
import gartetra.rmc2.model.mood.MoodWindow

class ApplicationManager(context: Context) {
    interface OnManagerLoaded {
        fun onLoadCompleted()
    }

    var channels: List<Channel>? = null
    var genres: List<Genre>? = null
    var moodsWindows: List<MoodWindow>? = null
    var artists: List<Artist>? = null

    var isLoadCompleted = false
        get
    fun fillConfiguration(app: UnitedApp) {
        ConfigurationParser.fillConfiguration(app) { genres, channels, moodWindows, artists ->
            this.channels = channels
            this.genres = genres
            this.moodsWindows = moodWindows
            this.artists = artists
            // The vibrator is looked up only here, so customFeedBack does nothing until
            // configuration has loaded.
            vibrator = app.applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
            sharedManager.loadSettings(app.applicationContext)
            // Resets the genre position to the first entry whenever a genre list arrived.
            if (genres != null) {
                selectedGenrePosition = 0
            }
            // Posting rather than setting directly means isLoadCompleted and the listener run on
            // the handler's thread, after the fields above are stored.
            handler.post {
                isLoadCompleted = true
                onManagerLoaded?.onLoadCompleted()
            }
        }
    }

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * this manager.
     */
    private var handler = Handler()

    fun startAutoPlayChannel() {
        val channel = sharedManager.lastChannel
        if (sharedManager.isAutoPlayActive && channel != null) {
            // Delayed by 200 ms; the genre is taken from the saved channel, not from the current
            // selection.
            handler.postDelayed({ setSelectedChannel(channel.getGenre(), channel) }, 200)
        }
    }

    val sharedManager = SharedManager()
    var radioManager: RadioManager = RadioManager(context)

    var onManagerLoaded: OnManagerLoaded? = null

    fun willShowMiniPlayer(): Boolean {
        return radioManager.service?.currentSong != null
    }

    var selectedChannel: Channel? = null
    public var selectedGenre: Genre? = null
        get() {
            // With exactly one genre, that genre is reported whatever was stored.
            if (genres?.count() == 1) {
                return genres?.get(0)
            }
            return field
        }
        set(value) {
            field = value
        }

    var vibrator: Vibrator? = null

    fun customFeedBack() {
        if (sharedManager.isVibrationActive) {
            // Each call starts a new thread for a 30 ms vibration, and any exception there is only
            // printed.
            val threadFeedBack = Thread {
                try {
                    vibrator?.vibrate(30)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            threadFeedBack.start()
        }
    }

    var selectedGenrePosition = 0
    var selectedChannelPosition = 0
    fun setSelectedChannel(
        newGenre: Genre? = selectedGenre,
        newChannel: Channel? = selectedChannel,
    ) {
        // Defaults fall back to the current selection, so a call with no arguments returns here,
        // and picking the already selected channel never restarts playback.
        if (newGenre == null || newChannel == null || selectedChannel == newChannel) {
            return
        }
        this.selectedGenre = newGenre
        this.selectedChannel = newChannel
        // Runs after both fields are assigned because it reads them.
        calculateGenrePosition()
        val app = UnitedApp.getInstance()
        radioManager.playChannel(newGenre, newChannel)
        sharedManager.setLastChannel(app.applicationContext, newChannel)
    }

    private fun calculateGenrePosition() {
        genres?.let {
            // indexOf gives -1 when the genre is absent; genres [A, B] with B selected gives 1.
            selectedGenrePosition = it.indexOf(selectedGenre)
        }
        // Falls back to 0 when there is no genre or channel list, but gives -1 when the channel is
        // not in the list.
        selectedChannelPosition = selectedGenre?.channelsList?.indexOf(selectedChannel) ?: 0
    }

    val favoritesSongs: List<SavedSong>
        get() {
            return sharedManager.favorites
        }

    fun removeFromFavorite(song: SavedSong) {
        sharedManager.toggleFavorite(UnitedApp.getInstance(), song)
    }

}
