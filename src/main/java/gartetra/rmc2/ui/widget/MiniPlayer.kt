/*
 * Shows the current song in a compact bar and sends play, pause, expand and share taps onward.
 * After inflation the caller runs init with an expand callback to wire the buttons, then
 * registerListener to get song and player-state updates; the view unsubscribes itself when
 * detached. onSongChanged fills the labels and rebuilds shareMessage, which the share button needs
 * before it does anything. onPlayerStateChanged swaps the play/pause icon.
 */
package gartetra.rmc2.ui.widget

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import gartetra.rmc2.ConfigKey
import gartetra.rmc2.R
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.ext.manager
import gartetra.rmc2.ext.playerService
import gartetra.rmc2.ext.radioManager
import gartetra.rmc2.model.CurrentSong
import gartetra.rmc2.player.OnSongStateChanged
import gartetra.rmc2.utils.FirebaseUtils

class MiniPlayer : RelativeLayout, OnSongStateChanged {
    override fun onDurationStateChanged(progress: Int, maxProgress: Int) {
    }

    private val dimenHeight : Double by lazy {
        resources.getDimensionPixelOffset(R.dimen.mini_player_height).toDouble() }
    interface OnVisibilityChanged {
        fun onVisibilityChanged(margin : Double)
    }
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var onVisibilityChanged : OnVisibilityChanged? = null
    /**
     * Last artwork value stored by onSongChanged; a song whose artwork matches it is not stored
     * again.
     */
    var currentArtWork: String? = null
    /**
     * Becomes true with the first non-null song and is not reset here; apart from that check it
     * only appears in the log line.
     */
    private var isVisible = false
    /**
     * Stays null until a song update finds a selected channel; while null the share button does
     * nothing.
     */
    var shareMessage: String? = null

    /**
     * Must run after the child views exist, since it looks them up by id; the progress bar and
     * play/pause button start hidden until the first song is shown.
     */
    fun init(onExpandPlayer: () -> Unit) {
        val btnPlayPause = findViewById<ImageButton>(R.id.btnPlayPause)


        btnPlayPause.setOnClickListener(View.OnClickListener {
            // Chooses from the service's actual state rather than the icon; if playerService is
            // null the tap falls through to play().
            if (playerService?.isPlaying() == true) {
                radioManager?.pause()
            } else {
                radioManager?.play()
            }
        })

        findViewById<ImageButton>(R.id.btnArrowUp).setOnClickListener { onExpandPlayer.invoke() }

        setOnClickListener { onExpandPlayer.invoke() }

        //SHARE
        findViewById<ImageButton>(R.id.btnShare).setOnClickListener {
            if (shareMessage != null) {
                // Reports the share for the selected channel, if there is one; the chooser opens
                // either way.
                manager?.selectedChannel?.let { channel -> FirebaseUtils.sendSharedChannel(context, channel) }


                val sharingIntent = Intent()
                sharingIntent.action = Intent.ACTION_SEND
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                sharingIntent.type = "text/plain"

                context.startActivity(Intent.createChooser(sharingIntent, resources.getText(R.string.share_with)))
            }
        }

        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        findViewById<ImageButton>(R.id.btnPlayPause).visibility = View.GONE
    }

    /**
     * A null song leaves the labels and visibility as they were.
     */
    private fun setSong(song: CurrentSong?) {
        if (song != null) {
            showSong(song)

            if (!isVisible) {
                isVisible = true
            }
        }
    }

    private fun setLoading() {
        post {
            findViewById<TextView>(R.id.txtSong).text = null
            findViewById<ImageButton>(R.id.btnPlayPause).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.btnArrowUp).visibility = View.GONE


        }
    }

    /**
     * While loading, the song line is blanked and the channel name from the manager is shown;
     * otherwise artist goes in txtSong and title in txtChannel.
     */
    private fun showSong(song: CurrentSong) {
        findViewById<ImageButton>(R.id.btnArrowUp).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE

        if (song.loading) {
            findViewById<TextView>(R.id.txtSong).text = ""
            findViewById<TextView>(R.id.txtChannel).text = UnitedApp.getInstance().manager?.selectedChannel?.name
        } else {
            findViewById<TextView>(R.id.txtSong).text = song.artist
            findViewById<TextView>(R.id.txtChannel).text = song.title
        }
        // Selecting the view lets a marquee ellipsize, if the layout sets one, scroll long text.
        findViewById<TextView>(R.id.txtSong).isSelected = true
        findViewById<ImageButton>(R.id.btnPlayPause).visibility = View.VISIBLE
    }

    /**
     * Removing first keeps repeated calls from registering this view twice.
     */
    fun registerListener() {
        radioManager?.removeSongListener(this)
        radioManager?.registerSongListener(this)
    }

    /**
     * Unsubscribes so the manager stops calling a view that has left the window.
     */
    override fun onDetachedFromWindow() {
        radioManager?.removeSongListener(this)
        super.onDetachedFromWindow()
    }

    override fun onSongChanged(song: CurrentSong?) {


        // Failures while updating the views are printed and swallowed, so the share message below
        // is still rebuilt.
        try {
            setSong(song)
            loadPlaceHolder()

            //remember artwork of the song
            if (song?.artwork != null && currentArtWork != song.artwork) {
                currentArtWork = song.artwork
            } else
                loadPlaceHolder()
        } catch (e: Exception) {
            e.printStackTrace()
        }


        //for sharing purposes

        val appUrl: String? = UnitedApp.getInstance().getConfigurationValue(ConfigKey.ApplicationAppStoreURL)
        // Without a selected channel shareMessage keeps its earlier value. The song text is used
        // only for a song that loaded and did not fail; otherwise the channel-only text is used.
        // appUrl may be null.
        manager?.selectedChannel?.let { channel ->
            shareMessage = if (song != null && !song.failedToLoad && !song.loading) context.getString(R.string.share_song,
                    song.title,
                    song.artist,
                    channel.name,
                    channel.lcn.toString(),
                    channel.genre,
                    appUrl)
            else
                context.getString(
                        R.string.share_channel,
                        channel.name,
                        channel.lcn.toString(),
                        channel.genre,
                        appUrl)
        }


    }

    override fun onPlayerStateChanged(playing: Boolean) {
        Log.d(TAG, "onPlayerStateChanged playing: $playing isVisible: $isVisible")

        updatePlayerState(playing)
    }

    private fun updatePlayerState(playing: Boolean) {
        if (playing) {
            // Shows the pause icon while playing and the play icon otherwise, so the icon shows
            // the action a tap will take.
            findViewById<ImageButton>(R.id.btnPlayPause).setImageResource(R.drawable.button_pause)
        } else {
            findViewById<ImageButton>(R.id.btnPlayPause).setImageResource(R.drawable.button_play)
        }
    }

    private fun loadPlaceHolder() {

    }

    companion object {
        const val TAG = "MiniPlayer"
    }
}
