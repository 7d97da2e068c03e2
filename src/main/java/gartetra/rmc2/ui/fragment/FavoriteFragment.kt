/*
 * Shows the user's favorite songs in a list and lets items be removed from favorites. The adapter
 * is built once per fragment instance and attached to the RecyclerView when the view is created.
 * Each resume reloads it from the shared manager's favorite list, then switches between the
 * empty-message text and the list container based on the adapter's item count. Removal requests go
 * back to the manager through the adapter's callback.
 */
package gartetra.rmc2.ui.fragment

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import gartetra.rmc2.R
import gartetra.rmc2.ext.TabFragmentCreator
import gartetra.rmc2.ext.main
import gartetra.rmc2.ext.manager
import gartetra.rmc2.ui.activity.AbsActivity
import gartetra.rmc2.ui.adapter.FavoriteAdapter
import gartetra.rmc2.utils.FirebaseUtils

class FavoriteFragment : AbsFragment() {

    /**
     * The callback receives the item the adapter asks to remove; the context check skips the call
     * once the fragment is detached.
     */
    private val adapter: FavoriteAdapter = FavoriteAdapter {
        if (context != null)
            manager?.removeFromFavorite(it)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        FirebaseUtils.sendCurrentScreen(activity, "favorites")
        main?.setTitle(getString(R.string.favorite))
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity is AbsActivity)
            (activity as AbsActivity).hideToolbarIcon()

        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter
    }

    override fun onResume() {
        // If the manager or its list is null, the adapter keeps whatever data it already held, and
        // the visibility check below uses that data.
        manager?.favoritesSongs?.let {
            adapter.favorites = it
            adapter.notifyDataSetChanged()
        }

        // Zero items shows only the empty text; one or more shows only the list container, so
        // exactly one of the two is visible.
        if (adapter.itemCount == 0) {
            requireView().findViewById<TextView>(R.id.txtEmptyFavorites).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.viewContainerFavorites).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.txtEmptyFavorites).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewContainerFavorites).visibility = View.VISIBLE
        }
        super.onResume()
    }

    override val layout = R.layout.fragment_favorite


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
            activity?.onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    companion object : TabFragmentCreator(::FavoriteFragment) {
        const val TAG = "FavoriteFragment"
    }
}
