/*
 * Creates a fresh fragment from the factory on each call, giving it an empty arguments bundle.
 */
package gartetra.rmc2.ext

import android.os.Bundle
import gartetra.rmc2.ui.fragment.AbsFragment

open class TabFragmentCreator(val factory: () -> AbsFragment) {
    open fun newInstance() = factory().apply {
        arguments = Bundle()
    }
}
