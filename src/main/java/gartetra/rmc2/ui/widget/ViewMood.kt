/*
 * Inflates a mood row into the parent, fills its icon and label from the mood, appends it, and on
 * a click plays an animation and then passes the mood to the callback.
 */
package gartetra.rmc2.ui.widget

import android.view.ViewGroup

import kotlinx.android.synthetic.main.view_mood.view.*

import gartetra.rmc2.R
import gartetra.rmc2.ext.getIconResource
import gartetra.rmc2.ext.inflate
import gartetra.rmc2.ext.onClickAnimation
import gartetra.rmc2.model.mood.Mood

object ViewMood {

    fun init(parent: ViewGroup, mood: Mood, onMoodClick: (Mood) -> Unit) {

        val view = parent.inflate(R.layout.view_mood, false)

        // The icon is set only when a resource is found; otherwise the layout's default image
        // stays.
        mood.getIconResource(parent.context)?.let {
            view.imgMood.setImageResource(it)
        }
        view.txtMoodDescription.setText(mood.name)

        parent.addView(view)

        view.setOnClickListener {
            it.onClickAnimation()
            onMoodClick(mood)
        }

    }

}
