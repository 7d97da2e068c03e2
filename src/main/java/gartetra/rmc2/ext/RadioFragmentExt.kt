/*
 * Prepares the radio screen's two text switchers with paired in and out animations and factories
 * for styled TextViews. It also provides a global flag that marks the intro animation as done.
 */
package gartetra.rmc2.ext

import android.view.animation.AnimationUtils
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import gartetra.rmc2.R
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.ui.fragment.RadioFragment

fun animationEnd() {
    // The flag lives on the application object, so it stays set for the whole process, across
    // fragments.
    UnitedApp.getInstance().alreadyAnimated = true
}

/**
 * view!! requires the fragment's view to exist already, so this must be called after onCreateView;
 * otherwise it throws.
 */
fun RadioFragment.initTextSwitchers() {
    view!!.findViewById<TextSwitcher>(R.id.txtGenreTitle).apply {
        inAnimation = AnimationUtils.loadAnimation(context, R.anim.genre_move_in_text)
        outAnimation = AnimationUtils.loadAnimation(context, R.anim.genre_move_out_text)
    }

    view!!.findViewById<TextSwitcher>(R.id.txtChannelDescription).apply {
        inAnimation = AnimationUtils.loadAnimation(context, R.anim.channel_move_in_text)
        outAnimation = AnimationUtils.loadAnimation(context, R.anim.channel_move_out_text)
    }

    // ViewSwitcher calls the factory twice, once for each of its two children. Each TextView takes
    // its look from the style applied as a theme.
    view!!.findViewById<TextSwitcher>(R.id.txtGenreTitle).setFactory {
        TextView(ContextThemeWrapper(context, R.style.GenreTitle), null, 0)
    }

    view!!.findViewById<TextSwitcher>(R.id.txtChannelDescription).setFactory {
        TextView(ContextThemeWrapper(context, R.style.ChannelDescription), null, 0)
    }
}
