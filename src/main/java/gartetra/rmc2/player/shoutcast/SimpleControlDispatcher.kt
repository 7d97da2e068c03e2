package gartetra.rmc2.player.shoutcast

import com.google.android.exoplayer2.ForwardingPlayer
import com.google.android.exoplayer2.Player

/**
 * The [Player] handed to a notification or session: it forwards every call to [player], and a
 * subclass overrides play(), pause() or stop() to decide what the controls do.
 */
abstract class SimpleControlDispatcher(player: Player) : ForwardingPlayer(player)
