/*
 * During the slide-in-from-right transition, the fragment's view is raised to translationZ 1 and
 * restored to its earlier value 100 ms after the animation ends. Any other animation returns null,
 * leaving the transition to the fragment framework.
 */
package gartetra.rmc2.ui.fragment

import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import gartetra.rmc2.R

abstract class AbsAnimationFragment : Fragment() {


    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {

        return when (nextAnim) {
            R.anim.fragment_transition_in_right -> {
                AnimationUtils.loadAnimation(context, nextAnim).apply {
                    // lift the view above its siblings while it slides in
                    setAnimationListener(object : Animation.AnimationListener {
                        // Stored per listener at start so that the end callback can restore the
                        // view's own elevation.
                        var startZ = 0f

                        override fun onAnimationRepeat(animation: Animation) {
                        }

                        override fun onAnimationEnd(animation: Animation) {
                            view?.let {
                                // Restored 100 ms after the end; if the view is already null when
                                // the animation ends, nothing is restored.
                                it.postDelayed({
                                    ViewCompat.setTranslationZ(it, startZ)
                                }, 100)
                            }
                        }

                        override fun onAnimationStart(animation: Animation) {
                            view?.let {
                                // The current value is read before being overwritten with 1f.
                                startZ = ViewCompat.getTranslationZ(it)
                                ViewCompat.setTranslationZ(it, 1f)
                            }
                        }

                    })


                }
            }

            else -> null
        }


    }

}
