/*
 * Gives any fragment its host MainActivity, or null while it is detached.
 */
package gartetra.rmc2.ext

import androidx.fragment.app.Fragment
import gartetra.rmc2.ui.activity.MainActivity

val Fragment.main get() = activity as MainActivity?
