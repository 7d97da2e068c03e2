package gartetra.rmc2.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import gartetra.rmc2.R
import gartetra.rmc2.ui.fragment.AbsFragment
import gartetra.rmc2.ui.fragment.SettingsFragment

/**
 * Modal screen hosting SettingsFragment, from which the credits open.
 */
class SettingsActivity : AbsModalFragmentActivity() {

    companion object {
        fun getIntent(context: Context): Intent {
            return Intent(context, SettingsActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragments set the title and the close item on this toolbar.
        setSupportActionBar(findViewById(R.id.toolbar))
    }

    override fun getLayout(): Int {
        return R.layout.activity_settings
    }

    override fun getStartingFragment(): AbsFragment {
        return SettingsFragment()
    }
}
