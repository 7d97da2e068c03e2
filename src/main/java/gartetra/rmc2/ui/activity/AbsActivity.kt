/*
 * Base activity that hosts one fragment container and swaps AbsFragments in it by tag. On first
 * creation it shows the subclass's starting fragment, later swaps go through replaceFragment,
 * addFragment or sharedFragment, and back presses reach the current fragment first. Most calls
 * default to TAG, so getCurrentFragment() with no argument only finds fragments placed under that
 * tag.
 */
package gartetra.rmc2.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentTransaction
import gartetra.rmc2.R
import gartetra.rmc2.ui.fragment.AbsFragment

abstract class AbsActivity : BaseActivity() {

    companion object {
        const val TAG = "AbsActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayout())
        // After recreation the fragment manager restores the tagged fragment, so the starting
        // fragment is added only when none is found; otherwise a second copy would be placed in
        // the container.
        if (getCurrentFragment() == null) {
            val fragment = getStartingFragment()
            if (fragment != null) {
                replaceFragment(fragment)
            }
        }
    }

    fun getCurrentFragment(tag: String = TAG): AbsFragment? {
        // The cast throws if the fragment under this tag is not an AbsFragment; a missing tag
        // gives null.
        return supportFragmentManager.findFragmentByTag(tag) as AbsFragment?
    }

    abstract fun getStartingFragment(): AbsFragment?

    open fun replaceFragment(fragment: AbsFragment, backStack: Boolean = false,
                             animate: Boolean = false, tag: String = TAG) : Boolean {
        val transaction = getTransaction(fragment, backStack, animate, tag)
        // Commits even after state is saved, so the change can be lost on restore instead of
        // throwing.
        transaction.commitAllowingStateLoss()
        return true
    }

    open fun getTransaction(fragment: AbsFragment, backStack: Boolean = false,
                            animate: Boolean = false,tag: String = TAG): FragmentTransaction {
        val transaction = supportFragmentManager.beginTransaction()
        if (animate) {
            transaction.setCustomAnimations(
                    R.anim.fragment_transition_in_right, R.anim.fragment_transition_out_left,
                    R.anim.fragment_transition_in_left, R.anim.fragment_transition_out_right)
        }

        if (backStack)
            transaction.addToBackStack(TAG)

        transaction.replace(com.bitdrome.rmc2.R.id.fragmentContainer, fragment, tag)
        return transaction
    }

    fun sharedFragment(fragment: AbsFragment, tag: String = TAG, vararg sharedElements: View ) {
        val transaction = supportFragmentManager.beginTransaction()

        sharedElements.forEach { view ->
            transaction.addSharedElement(view, view.transitionName)
        }
        transaction.replace(com.bitdrome.rmc2.R.id.fragmentContainer, fragment, tag)
        // Runs synchronously, so the shared-element transition starts with this call; no back
        // stack entry is added.
        transaction.commitNowAllowingStateLoss()
    }

    fun addFragment(fragment: AbsFragment, backStack: Boolean = true, tag: String = TAG) {
        val transaction = supportFragmentManager.beginTransaction()
        if (backStack) {
            transaction.setCustomAnimations(
                R.anim.fragment_transition_in_right, R.anim.fragment_transition_out_left,
                R.anim.fragment_transition_in_left, R.anim.fragment_transition_out_right)
            transaction.addToBackStack(tag)
        }

        // Unlike replace, add keeps the existing fragment under the new one, so popping the back
        // stack shows it again.
        transaction.add(com.bitdrome.rmc2.R.id.fragmentContainer, fragment, tag)
        transaction.commitAllowingStateLoss()
    }

    fun canGoBack() : Boolean {
        return supportFragmentManager.backStackEntryCount > 0
    }
    override fun onBackPressed() {
        val fragment = getCurrentFragment()
        // The fragment gets the first chance; true from its onBackPressed consumes the press,
        // otherwise the default back handling runs.
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed()
        }
    }

    open fun getLayout() : Int {
        return R.layout.activity_main
    }

    fun hideToolbarIcon() {
        val icon = findViewById<ImageView>(R.id.toolbarIcon)
        // findViewById gives null when the layout has no toolbar icon, so the call then does
        // nothing.
        icon?.visibility = View.GONE
    }

    fun showToolbarIcon() {
        val icon = findViewById<ImageView>(R.id.toolbarIcon)
        icon?.visibility = View.VISIBLE
    }
}
