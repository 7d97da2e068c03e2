/*
 * A minimal fragment that only supplies the test layout to AbsFragment.
 */
package gartetra.rmc2.ui.fragment

import gartetra.rmc2.R

class TestFragment : AbsFragment() {

    override val layout = R.layout.fragment_test
}
