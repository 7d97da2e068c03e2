package gartetra.rmc2.player.shoutcast

import com.google.android.exoplayer2.Player

/**
 * Base for player listeners that override only the callbacks they need; every [Player.Listener]
 * callback does nothing by default.
 */
abstract class PlayerEventListener : Player.Listener
