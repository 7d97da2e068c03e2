/*
 * A bottom-anchored dialog that lists the channels of the Mood passed in its arguments. It filters
 * the manager's channels by lcn and shows them in a ChannelSearchAdapter. Picking one reports the
 * channel to the parent fragment through CallBackMood and closes the dialog. Create it through
 * newInstance so the mood argument is set.
 */
package gartetra.rmc2.ui.fragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import gartetra.rmc2.R
import gartetra.rmc2.ext.manager
import gartetra.rmc2.ext.moveInBottom
import gartetra.rmc2.model.Channel
import gartetra.rmc2.model.mood.Mood
import gartetra.rmc2.ui.adapter.ChannelSearchAdapter

class ChooseMoodFragment : DialogFragment() {


    /**
     * Implemented by the parent fragment that shows this dialog.
     */
    interface CallBackMood {

        fun onChannelSelected(channel: Channel)

    }

    /**
     * The cast is nullable, so with no parent fragment nothing is notified, but the dialog still
     * dismisses.
     */
    private val adapter = ChannelSearchAdapter({ channel ->
        (parentFragment as CallBackMood?)?.onChannelSelected(channel)
        dismiss()
    })

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.mood_dialog, container, false).also {
            it.moveInBottom()
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recyclerView).let {
            it.adapter = adapter
        }
        // Without a mood argument, the title and the list stay empty.
        arguments?.getParcelable<Mood>(ARG_MOOD)?.let { mood ->
            view.findViewById<TextView>(R.id.txtTitle).let {
                it.text = mood.name
            }

            // Keeps the manager's order; for example, mood.channels [5,2] against lcns 1,2,5
            // yields the channels with lcn 2, then 5. A null manager or channel list leaves the
            // adapter unchanged.
            manager?.channels?.filter {
                mood.channels.contains(it.lcn)
            }?.let {
                adapter.updateItems(
                    it
                )
            }
        }

    }

    /**
     * Sized here because the dialog window exists by onStart: full width, content height,
     * transparent background, pinned to the bottom.
     */
    override fun onStart() {
        super.onStart()
        dialog?.apply {
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)

        }

    }

    companion object {
        private const val ARG_MOOD = "ARG_MOOD"
        /**
         * Puts the mood into the arguments so onViewCreated can read it back under ARG_MOOD.
         */
        fun newInstance(mood: Mood) = ChooseMoodFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_MOOD, mood)
            }

        }
    }
}
