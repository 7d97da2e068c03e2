/*
 * Shows a list of genres as RecyclerView rows, each with an icon, an optional selected icon and a
 * gradient background. Rows come from the externally assigned genres list, and a tap hands the
 * genre and its positions to the constructor callback. Assigning genres does not notify the
 * adapter, so the caller must trigger a refresh itself.
 */
package gartetra.rmc2.ui.adapter

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.view_genre.view.*

import gartetra.rmc2.R
import gartetra.rmc2.ext.getBackgroundGradient
import gartetra.rmc2.ext.inflate
import gartetra.rmc2.model.Channel
import gartetra.rmc2.model.Genre

/**
 * The callback gets this adapter, the genre, the holder's adapterPosition at tap time and the
 * position it was bound with; these differ if items moved without a rebind.
 */
class GenreAdapter(
    private val onGenreClicked: (adapter: GenreAdapter, genre: Genre, position: Int, realPosition: Int) -> Unit,
) : RecyclerView.Adapter<GenreAdapter.GenreHolder>() {
    class GenreHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Null counts as empty, so getItemCount returns 0.
     */
    var genres: List<Genre>? = null
    private val realCount get() = genres?.size ?: 0
    /**
     * Returns null for a null list or an out-of-range index because the exception is caught; for
     * example, with 3 genres, position 3 gives null.
     */
    fun getGenre(position: Int): Genre? {
        try {
            return genres?.get(position)
        } catch (e: Exception) {
            // out-of-range positions yield no genre
        }
        return null
    }

    fun getChannels(position: Int): List<Channel>? {
        return genres?.get(position)?.channelsList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreHolder {
        return GenreHolder(parent.inflate(R.layout.view_genre))
    }

    override fun getItemCount(): Int {
        return realCount
    }


    /**
     * Nothing is bound when genres is null, so the row keeps whatever it last showed.
     */
    override fun onBindViewHolder(holder: GenreHolder, position: Int) {

        genres?.get(position)?.let { genre ->

            holder.itemView.txtGenre.let { img ->
                try {
                    // A failing icon lookup is logged and treated as no icon.
                    genre.getIconResource(img.context)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }?.let {
                    try {
                        img.setImageResource(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } ?: run {
                    // Clearing the image stops a recycled row from keeping the previous genre's
                    // icon.
                    img.setImageBitmap(null)
                }
                // The listener is set again on every bind so it captures this row's current genre.
                holder.itemView.setOnClickListener {
                    onGenreClicked(this, genre, holder.adapterPosition, position)
                }
            }

            // The icon starts hidden and is shown only when the genre supplies a selected icon, so
            // recycled rows never show a stale one.
            holder.itemView.iconSelected.let { img ->
                img.visibility = View.GONE
                genre.getIconResourceSel(img.context)?.let {
                    img.setImageResource(it)
                    img.visibility = View.VISIBLE
                }
            }



            holder.itemView.viewBackgroundColored.let { view ->
                view.background = genre.getBackgroundGradient(holder.itemView.context)
            }

        }

    }


}
