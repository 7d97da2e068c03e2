package gartetra.rmc2.player

import gartetra.rmc2.model.CurrentSong

/**
 * Interface definition for a callbacks to be invoked when the song is changed.
 */
interface OnSongStateChanged {
    /**
     * Called when the current song changes
     * @param song The new current song.
     */
    fun onSongChanged(song: CurrentSong?)

    /**
     * Called when the player is playing or stopped
     * @param playing the player is playing or stopped.
     */
    fun onPlayerStateChanged(playing: Boolean)

    /**
     * Called when the playback progress changes
     * @param progress the player position.
     * @param maxProgress the player duration.
     */
    fun onDurationStateChanged(progress: Int, maxProgress: Int)
}
