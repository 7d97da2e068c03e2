/*
 * Defines the player states a stream player reports, each with an Int value, and three callbacks
 * for state changes, error messages and track or stream title updates. IShoutCast is the player
 * contract: playback and volume control, cleanup, and add/remove methods for each listener kind,
 * whose return type T the caller picks.
 */
package gartetra.rmc2.player.shoutcast

enum class MiniPlayerState(val value: Int) {
    SLEEP(0),
    PREPARING(1),
    READY(2),
    LOADING(3),
    STOPPED(4),
    METADATA_CHANGE(5)
}

interface OnPlayerStateListener {
    fun didPlayerStateChanged(miniPlayerState: MiniPlayerState)
}

interface OnErrorListener {
    fun didReceiveError(messages: List<String>)
}

interface OnMetadataListener {
    fun didMetadataChanged(trackTitle: String?, streamTitle: String?)
}

interface IShoutCast {
    fun play()
    fun stop()
    fun cleanupPlayer(stopService: Boolean, stopForeground: Boolean)
    fun muteVolume()
    fun unmuteVolume()
    fun <T> addListener(listener: OnPlayerStateListener): T
    fun <T> removeListener(listener: OnPlayerStateListener): T
    fun <T> addListener(listener: OnMetadataListener): T
    fun <T> removeListener(listener: OnMetadataListener): T
    fun <T> addListener(listener: OnErrorListener): T
    fun <T> removeListener(listener: OnErrorListener): T
}
