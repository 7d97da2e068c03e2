/*
 * Lists saved songs with title, artist, channel name and a cover image. A long press opens a
 * confirmation dialog, and confirming hands the song to onDeleteConfirmed and signals removal of
 * that row. The caller owns and replaces favorites; assigning it does not redraw the list.
 */
package gartetra.rmc2.ui.adapter

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import gartetra.rmc2.R
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.ext.inflate
import gartetra.rmc2.ext.onClickAnimation
import gartetra.rmc2.ext.runCustomFeedBack
import gartetra.rmc2.model.SavedSong

/**
 * onDeleteConfirmed runs only after a delete is confirmed from a long press, not on a plain tap.
 */
class FavoriteAdapter(val onDeleteConfirmed: (SavedSong) -> Unit): RecyclerView.Adapter<FavoriteAdapter.FavoriteHolder>() {

    class FavoriteHolder(view: View): RecyclerView.ViewHolder(view)

    var favorites: List<SavedSong> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteHolder {
        return FavoriteHolder(parent.inflate(R.layout.fragment_favorite_item))
    }

    override fun getItemCount(): Int {
        return favorites.size
    }

    override fun onBindViewHolder(holder: FavoriteHolder, position: Int) {
        val favoriteSong = favorites[position]

        holder.itemView.apply {
            findViewById<TextView>(R.id.txtTitle).text = favoriteSong.title
            findViewById<TextView>(R.id.txtAuthor).text = favoriteSong.artist
            findViewById<TextView>(R.id.txtChannel).text = favoriteSong.channel?.name

            // A non-empty artwork URL is loaded by Glide; otherwise the cover comes from the
            // song's channel.
            if(!TextUtils.isEmpty(favoriteSong.artwork)) {
                Glide.with(this)
                    .load(favoriteSong.artwork)
                    .into(findViewById<ImageView>(R.id.imgCover))
            } else {
                // Glide loads asynchronously, so the resource set just below shows at once and
                // web_radio_mc2 is used when there is no channel or icon resource.
                favoriteSong.channel?.getIconResourceUrl(UnitedApp.getInstance())?.let {
                    Glide.with(UnitedApp.getInstance())
                        .load(it)
                        .into(findViewById<ImageView>(R.id.imgCover))
                }
                findViewById<ImageView>(R.id.imgCover).setImageResource(
                    favoriteSong.channel?.getIconResource(UnitedApp.getInstance())?: R.drawable.web_radio_mc2
                )
            }

            // The listener returns true to consume the long press.
            setOnLongClickListener {
                runCustomFeedBack()
                it?.onClickAnimation()
                AlertDialog.Builder(context).run {
                    setTitle(R.string.favorite)
                    setMessage(R.string.favorite_delete_message)
                    setCancelable(true)
                    setPositiveButton(android.R.string.ok) { dialog, _ ->
                        onDeleteConfirmed.invoke(favoriteSong)
                        // Position is read when OK is pressed, not at bind time, so it matches the
                        // row's place when the delete is confirmed.
                        notifyItemRemoved(holder.adapterPosition)
                    }
                    // Cancel only closes the dialog; nothing is removed.
                    setNegativeButton(android.R.string.cancel) { dialog, _ ->

                    }
                }.show()
                true
            }
        }
    }
}
