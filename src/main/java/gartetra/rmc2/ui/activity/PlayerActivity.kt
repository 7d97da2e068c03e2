/*
 * Drives the full-screen player screen for the current radio channel. In onCreate the screen
 * registers itself with radioManager as an OnSongStateChanged listener, and onDestroy removes it.
 * Song callbacks then fill in the channel line, the song text, the cover art, the play button and
 * the share message. The state these callbacks store in currentSong, currentArtWork and
 * shareMessage is later read by the menu actions (favorite, info, cast) and by the share button.
 * The favorite star is computed again each time the menu is prepared, and onResume forces that by
 * invalidating the menu.
 */
package gartetra.rmc2.ui.activity

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.Job

import gartetra.rmc2.ConfigKey
import gartetra.rmc2.R
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.ext.manager
import gartetra.rmc2.ext.radioManager
import gartetra.rmc2.ext.sharedManager
import gartetra.rmc2.model.CurrentSong
import gartetra.rmc2.player.OnSongStateChanged
import gartetra.rmc2.utils.AndroidAutoUtils
import gartetra.rmc2.utils.FirebaseUtils
import gartetra.rmc2.utils.GlideRequestFailed
import gartetra.rmc2.utils.ProgressBarAnimation

class PlayerActivity : AbsModalActivity(), OnSongStateChanged {

    /**
     * Set only by onPlayerStateChanged. The play button decides between play and pause from
     * radioManager.isPlaying, not from this field.
     */
    var playing: Boolean = false

    /**
     * Stays null until onSongChanged runs with a selected channel, and shareCurrentSong does
     * nothing while it is null.
     */
    private var shareMessage: String? = null

    /**
     * Holds the artwork URL last handed to Glide, so repeated callbacks for the same URL skip the
     * reload. loadPlaceHolder resets it to null, so the next non-null artwork loads again even if
     * its URL is unchanged.
     */
    var currentArtWork: String? = null

    /**
     * Holds the last non-null song from onSongChanged, and a null callback keeps the previous one.
     * Favorites, the info page and the cast page all depend on it.
     */
    var currentSong: CurrentSong? = null

    /**
     * Null until onCreateOptionsMenu has run, which is why refreshFavorite uses safe calls.
     */
    private var menuFavorite: MenuItem? = null

    var jobRelated: Job? = null

    companion object {
        const val TAG = "PlayerActivity"

        const val REQUEST_CODE: Int = 1040

        const val SELECTED_CHANNEL: String = "SELECTED_CHANNEL"

        fun getIntent(context: Context): Intent {
            return Intent(context, PlayerActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.icon_arrow_down)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = null
        // Handles a launch from a media search intent. The query from getStringExtra may be null
        // and is passed through unchanged.
        when (intent.action) {
            MediaStore.INTENT_ACTION_MEDIA_SEARCH, MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH -> {
                val query = intent.getStringExtra(SearchManager.QUERY)
                AndroidAutoUtils.playFromSearchQuery(manager, query)
                if (radioManager?.isPlaying == true) {
                    radioManager?.play()
                }
            }
        }

        // Until the first callback arrives, the spinner shows in place of the play button.
        findViewById<ImageButton>(R.id.btnPlay).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        // Registered here and removed in onDestroy, so callbacks stop once the activity is gone.
        radioManager?.registerSongListener(this)

        // A TextView's marquee scrolling only runs while the view is selected.
        findViewById<TextView>(R.id.txtSong).isSelected = true
        findViewById<TextView>(R.id.txtAuthor).isSelected = true

        // A click hides the button and shows the spinner until onSongChanged or
        // onPlayerStateChanged shows the button again. If radioManager is null, the click changes
        // nothing.
        findViewById<ImageButton>(R.id.btnPlay).setOnClickListener {
            radioManager?.let {
                findViewById<ImageButton>(R.id.btnPlay).visibility = View.INVISIBLE
                findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                if (it.isPlaying) {
                    it.pause()
                } else {
                    it.play()
                }
            }
        }

        findViewById<ImageButton>(R.id.btnShare).setOnClickListener {
            shareCurrentSong()
        }

        // Runs last in onCreate, after the listener is registered, and is paired with
        // stopRelatedTask in onDestroy.
        startRelatedTask()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_player, menu)
        menuFavorite = menu?.findItem(R.id.btnFavorite)
        return true
    }

    /**
     * Because onResume invalidates the menu, the star is rechecked when the user comes back from
     * another screen, such as after a change made in InfoActivity.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        refreshFavorite()
        return true
    }

    override fun onResume() {
        super.onResume()
        invalidateOptionsMenu()
    }

    private fun refreshFavorite() {
        if (isFavorite()) {
            menuFavorite?.setIcon(R.drawable.icon_star_fill)
        } else {
            menuFavorite?.setIcon(R.drawable.icon_star_border)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
        } else if (item?.itemId == R.id.btnFavorite) {
            toggleFavorite()
        } else if (item?.itemId == R.id.btnInfo) {
            openArtistPage()
        } else if (item?.itemId == R.id.btnCast) {
            openCastPage()
        }
        // Home, favorite, info and cast clicks are still passed to the superclass after being
        // handled here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * The analytics event is sent only when a channel is selected, but the chooser opens whenever
     * a share message exists.
     */
    private fun shareCurrentSong() {
        if (shareMessage != null) {
            manager?.selectedChannel?.let { channel ->
                FirebaseUtils.sendSharedChannel(this, channel)
            }
            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            sharingIntent.type = "text/plain"
            startActivity(Intent.createChooser(sharingIntent, resources.getText(R.string.share_with)))
        }
    }

    private fun openArtistPage() {
        currentSong?.let {
            startActivity(InfoActivity.getIntent(this, it))
        }
    }

    private fun openCastPage() {
        currentSong?.let {
            startActivity(CastActivity.getIntent(this))
        }
    }

    /**
     * When the song is loading, only the placeholder changes, and neither the text nor the play
     * state is touched. When it failed to load, the author line is cleared and the artist goes on
     * the main line. Only a fully loaded song calls onPlayerStateChanged(true), which switches the
     * button to the pause icon.
     */
    override fun onSongChanged(song: CurrentSong?) {
        Log.d(TAG, "onSongChanged $song")
        manager?.selectedChannel?.let { channel ->
            findViewById<TextView>(R.id.txtChannel).text = getString(R.string.channel_player, channel.lcn.toString(), channel.name)
        }

        song?.let {
            currentSong = it
            if (it.loading) {
                loadPlaceHolder()
            } else {
                if (it.failedToLoad) {
                    findViewById<TextView>(R.id.txtAuthor).text = null
                    findViewById<TextView>(R.id.txtSong).text = it.artist
                    loadPlaceHolder()
                } else {
                    findViewById<TextView>(R.id.txtSong).text = it.artist
                    findViewById<TextView>(R.id.txtAuthor).text = it.title
                }
                // In the failed case, loadPlaceHolder has just set currentArtWork to null. A
                // non-null artwork therefore still differs from it, and Glide loads that artwork
                // over the placeholder.
                if (it.artwork != null && currentArtWork != it.artwork) {
                    currentArtWork = it.artwork
                    Glide.with(this)
                        .load(it.artwork)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .addListener(GlideRequestFailed {
                            loadPlaceHolder()
                        })
                        .into(findViewById(R.id.imgCover))
                } else if (it.artwork == null) {
                    loadPlaceHolder()
                }
                onPlayerStateChanged(true)
            }

            // Runs for every non-null song, loading or not, so the spinner from a play click is
            // cleared.
            findViewById<ImageButton>(R.id.btnPlay).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        }

        // May be null and is passed as a format argument unchanged.
        val configValue = UnitedApp.getInstance().getConfigurationValue(ConfigKey.ApplicationAppStoreURL) as String?

        // Share stuff
        manager?.selectedChannel?.let { channel ->
            shareMessage = if (song == null || song.failedToLoad || song.loading) {
                getString(R.string.share_channel, channel.name, channel.lcn.toString(), channel.genre, configValue)
            } else {
                getString(R.string.share_song, song.title, song.artist, channel.name, channel.lcn.toString(), channel.genre, configValue)
            }
        }
    }

    /**
     * Sets the bundled large icon first, then lets Glide replace it from the icon URL when the
     * channel has one. Clearing currentArtWork forces the next real artwork to reload.
     */
    private fun loadPlaceHolder() {
        currentArtWork = null

        manager?.selectedChannel?.let {
            it.getIconResourceLarge(this)?.let { iconLarge ->
                findViewById<ImageView>(R.id.imgCover).setImageResource(iconLarge)
            }
        }
        manager?.selectedChannel?.let {
            it.getIconResourceUrl(this)?.let { iconUrl ->
                Glide.with(this)
                    .load(iconUrl)
                    .into(findViewById(R.id.imgCover))
            }
        }
    }

    /**
     * Favorites are looked up by song title alone, and with no song the title is null.
     */
    private fun isFavorite(): Boolean {
        return sharedManager?.isFavorite(currentSong?.title) == true
    }

    /**
     * The snackbar and the star update only when sharedManager reports that the toggle succeeded.
     * The undo action passes false, so the undo snackbar offers no further undo.
     */
    private fun toggleFavorite(showAction: Boolean = true) {
        if (sharedManager?.toggleFavorite(this, manager?.selectedChannel, currentSong) == true) {
            showSnackBarFavorite(showAction)
            refreshFavorite()
        }
    }

    private fun showSnackBarFavorite(showAction: Boolean = true) {
        val typeface: Typeface? = ResourcesCompat.getFont(this, R.font.walsheim_pro_regular)

        // Reads the favorite state again after the toggle, so the message matches the new state.
        val textId = if (isFavorite()) {
            R.string.added_to_favorites
        } else {
            R.string.removed_from_favorite
        }

        val snackbar = Snackbar.make(findViewById<ConstraintLayout>(R.id.constraintLayout), textId, Snackbar.LENGTH_LONG)
        // snackbar_text and snackbar_action are the Material library ids of the snackbar's own
        // views.
        val snackBarText = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        val textAction = snackbar.view.findViewById<TextView>(R.id.snackbar_action)
        textAction.isAllCaps = false
        textAction.setTypeface(typeface, Typeface.NORMAL)
        snackBarText.setTypeface(typeface, Typeface.NORMAL)

        if(showAction) {
            snackbar.setAction(R.string.cancel) {
                toggleFavorite(false)
            }
        }
        snackbar.show()
    }

    override fun onPlayerStateChanged(isPlaying: Boolean) {
        Log.d(TAG, "onPlayerStateChanged currentPlaying: $playing new: $isPlaying")
        playing = isPlaying
        // The icon shows the action a tap would not trigger now: pause while playing, play while
        // stopped.
        findViewById<ImageButton>(R.id.btnPlay).setImageResource(if (isPlaying) R.drawable.button_pause else R.drawable.button_play)

        val currentSong: CurrentSong? = radioManager?.service?.currentSong
        if (currentSong != null && ! currentSong.loading) {
            findViewById<ImageButton>(R.id.btnPlay).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        } else {
            findViewById<ImageButton>(R.id.btnPlay).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        }

    }

    override fun onDurationStateChanged(currentProgress: Int, maxProgress: Int) {
        // The max is set before animating, so the new progress is measured against the new
        // maximum.
        findViewById<ProgressBar>(R.id.circularProgressBar).max = maxProgress
        ProgressBarAnimation.startAnimation(findViewById(R.id.circularProgressBar), currentProgress.toFloat())
    }

    /**
     * The listener is removed and the related task stopped before the activity is torn down by
     * super.
     */
    override fun onDestroy() {
        radioManager?.removeSongListener(this)
        stopRelatedTask()
        super.onDestroy()
    }
}
