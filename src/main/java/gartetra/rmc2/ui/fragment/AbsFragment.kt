package gartetra.rmc2.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Base of the tab fragments: inflates [layout] and takes part in the options menu, so each
 * fragment's menu items and home button reach it.
 */
abstract class AbsFragment : AbsAnimationFragment() {

    abstract val layout: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layout, container, false)
    }

    /**
     * Called by the host activity on back; true means the fragment handled it.
     */
    open fun onBackPressed(): Boolean = false
}
