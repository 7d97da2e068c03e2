/*
 * Runs the search screen. Typing filters the manager's artists on a background coroutine and lists
 * the matches. Picking an artist replaces the list with that artist's channels, and picking a
 * channel selects it on the manager. The text watcher calls search(), which replaces the pending
 * Deferred and then awaits it on the main thread before updating the adapter and calling
 * refreshView(). Saved search terms from sharedManager appear as clickable views that refill the
 * field without starting a search, and mood views for the current window open a chooser that
 * reports back through onChannelSelected.
 */
package gartetra.rmc2.ui.fragment

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.gartetra.common.extensions.hideKeyboard

import java.text.ParseException

import kotlinx.android.synthetic.main.fragment_search.*
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import gartetra.rmc2.R
import gartetra.rmc2.ext.TabFragmentCreator
import gartetra.rmc2.ext.getGenre
import gartetra.rmc2.ext.isCurrent
import gartetra.rmc2.ext.inflate
import gartetra.rmc2.ext.main
import gartetra.rmc2.ext.manager
import gartetra.rmc2.ext.sharedManager
import gartetra.rmc2.model.Artist
import gartetra.rmc2.model.Channel
import gartetra.rmc2.model.mood.MoodWindow
import gartetra.rmc2.ui.adapter.ChannelSearchAdapter
import gartetra.rmc2.ui.widget.ViewMood
import gartetra.rmc2.utils.FirebaseUtils
import gartetra.rmc2.utils.SimpleTextWatcher

class SearchFragment : AbsFragment(), ChooseMoodFragment.CallBackMood {

    companion object : TabFragmentCreator(::SearchFragment) {
        const val TAG = "SearchFragment";
    }

    var search: Deferred<List<Artist>?>? = null
    /**
     * Clicking a channel calls setSelectedChannel, and clicking an artist calls showChannels.
     */
    private val adapter =
        ChannelSearchAdapter(this::setSelectedChannel, this::showChannels)

    internal val textChangeListener = object : SimpleTextWatcher() {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            search(s.toString())
        }
    }

    override val layout = R.layout.fragment_search

    private fun setSelectedChannel(channel: Channel) {
        manager?.setSelectedChannel(channel.getGenre(), channel)
        // Clearing the text fires the watcher, so search("") empties the list and refreshView
        // brings back the logo and the saved terms.
        editSearch.setText(null)

        activity?.hideKeyboard()
    }

    internal fun showChannels(artist: Artist) {
        activity?.hideKeyboard()
        FirebaseUtils.sendSelectedAuthor(context, artist.artist)

        // Channels of the artist, "Star" channels first
        val channels = manager?.channels
        val list = if (channels != null)
            // Keeps the channels whose lcn is listed for the artist. sortedByDescending on a
            // Boolean ranks true first and is stable, so non-Star channels keep their manager
            // order.
            channels.filter { artist.channels.contains(it.lcn) }
                .sortedByDescending { it.genre == "Star" }
        else
            null

        adapter.updateItems(list)

        // The term views are rebuilt only when addSearchTerm returns true.
        if (sharedManager?.addSearchTerm(context, artist.artist) == true) refreshSearchTerms()

        // Removes the background that search() sets while artist matches are shown.
        recyclerView?.background = null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        main?.setTitle(getString(R.string.search))

        FirebaseUtils.sendCurrentScreen(activity, "search")
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // refreshView later shows this button whenever the field holds text.
        btnClearSearch.visibility = View.GONE

        recyclerView.adapter = adapter

        btnClearSearch.setOnClickListener {
            editSearch.setText(null)
        }

        progressSearch?.visibility = View.GONE

        refreshSearchTerms()

        getCurrentMoodWindow()?.moods?.forEach {
            ViewMood.init(moodContainer, it) { mood -> ChooseMoodFragment.newInstance(mood).show(childFragmentManager, null) }
        }

        editSearch?.addTextChangedListener(textChangeListener)

        // Results already update on every keystroke, so the search key only hides the keyboard and
        // consumes the action.
        editSearch?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                activity?.hideKeyboard()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    fun search(text: String?) {
        // Cancelling the previous lookup keeps an older query from being awaited once a newer one
        // starts.
        search?.cancel()

        recyclerView?.setBackgroundResource(R.drawable.background_search)
        // The filter ignores case, but the tie-break compareTo does not. For example, "Abba" (4
        // chars) comes before "Adele" (5), and "Mika" before "Muse" at equal length.
        search = GlobalScope.async {
            if (text != null) {
                // Matching artists, shorter names first, then alphabetically
                manager?.artists
                    ?.filter { it.artist.contains(text, true) }
                    ?.sortedWith(
                        Comparator<Artist> { o1, o2 ->
                            if (o1.artist.length > o2.artist.length) 1
                            else if (o1.artist.length < o2.artist.length) -1
                            else o1.artist.compareTo(o2.artist)
                        }
                    )
            } else null
        }

        GlobalScope.launch(Dispatchers.Main) {
            // Skips the update when there is no lookup or it was cancelled.
            if (search?.isCancelled != false) return@launch
            if (progressSearch?.visibility == View.GONE) progressSearch?.visibility =
                View.VISIBLE

            var artists: List<Artist>? = null
            // Empty text is never awaited, so artists stays null and the list is cleared.
            if (text != null && text.isNotEmpty()) artists = search?.await()

            // Set here on the main thread, together with the results it highlights.
            if (text != null) adapter.searchedText = text
            adapter.updateItems(artists)

            refreshView()
            progressSearch?.visibility = View.GONE
        }
    }

    internal fun refreshView() {
        // A null or empty list shows the logo and saved terms instead of the results.
        if (adapter.channelList.isNullOrEmpty()) {
            imgLogo?.visibility = View.VISIBLE
            flexSearchResultsContainer?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        } else {
            flexSearchResultsContainer?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            imgLogo?.visibility = View.GONE
        }

        if (editSearch?.text?.isNotEmpty() == true) {
            btnClearSearch?.visibility = View.VISIBLE
        } else btnClearSearch?.visibility = View.GONE
    }

    @Throws(ParseException::class)
    private fun getCurrentMoodWindow(): MoodWindow? {
        // Returns the first window whose isCurrent() is true. It returns null when none
        // matches or there is no manager.
        manager?.moodsWindows?.forEach {
            if (it.isCurrent()) return it
        }

        return null
    }

    override fun onBackPressed(): Boolean {
        // Returns true when the back press is consumed. Otherwise super decides.
        return if (editSearch.text?.isEmpty() != false) super.onBackPressed()
        else {
            // Clearing fires the watcher, which resets the results.
            editSearch.setText(null)
            true
        }
    }

    private fun refreshSearchTerms() {
        // Clearing first keeps repeated calls from duplicating the term views.
        flexSearchResultsContainer.removeAllViews()
        sharedManager?.searchTerms?.let {
            it.forEach {
                val result = flexSearchResultsContainer.inflate(
                    R.layout.view_search_result
                ) as TextView
                result.text = it
                result.setOnClickListener { _ ->
                    editSearch?.removeTextChangedListener(textChangeListener)
                    editSearch?.setText(it)
                    editSearch?.addTextChangedListener(textChangeListener)
                    // Moves the cursor to the end of the inserted term.
                    editSearch?.setSelection(editSearch?.text?.length ?: 0)

                    manager?.artists?.firstOrNull { a -> a.artist == it }?.let { a ->
                        recyclerView?.setBackgroundResource(R.drawable.background_search)
                        showChannels(a)
                    }

                    refreshView()
                }

                flexSearchResultsContainer.addView(result)
            }
        }
    }

    /**
     * Called back by ChooseMoodFragment. Unlike setSelectedChannel, this leaves the field and
     * keyboard unchanged.
     */
    override fun onChannelSelected(channel: Channel) {
        manager?.setSelectedChannel(channel.getGenre(), channel)
    }
}
