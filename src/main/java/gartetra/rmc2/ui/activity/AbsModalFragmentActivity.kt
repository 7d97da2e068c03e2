/*
 * Gives the same bottom slide-in and slide-out as AbsModalActivity, but on top of AbsActivity's
 * fragment hosting; the enter animation is set after AbsActivity has shown the starting fragment.
 */
package gartetra.rmc2.ui.activity

import android.os.Bundle
import gartetra.rmc2.R

abstract class AbsModalFragmentActivity : AbsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.player_move_in_bottom, R.anim.player_move_in_bottom)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.player_move_out_bottom, R.anim.player_move_out_bottom)
    }

}
