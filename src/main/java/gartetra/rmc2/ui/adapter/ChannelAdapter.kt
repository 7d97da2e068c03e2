/*
 * Shows channels as square tiles in a RecyclerView, each with a zero-padded channel number, an
 * icon and a genre-coloured background that is opaque only on the selected tile. Tapping a tile's
 * icon sets selectedPosition, whose setter redraws just the new and the previous tile, then runs
 * the feedback and reports the adapter, index and channel to OnChannelSelected. One background
 * gradient is built lazily from the genre and shared by all tiles until the genre changes.
 */
package gartetra.rmc2.ui.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import gartetra.rmc2.R
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.ext.getBackgroundGradient
import gartetra.rmc2.ext.runCustomFeedBack
import gartetra.rmc2.model.Channel
import gartetra.rmc2.model.Genre
import gartetra.rmc2.utils.Utils

class ChannelAdapter(val OnChannelSelected: (ChannelAdapter, Int, Channel) -> Unit) : androidx.recyclerview.widget.RecyclerView.Adapter<ChannelAdapter.ChannelHolder>() {

    private var backgroundGradient: Drawable? = null
    var genre : Genre? = null
        set(value) {
            field = value
            // Dropping the cached gradient makes the next bind rebuild it from the new genre.
            backgroundGradient = null
        }

    var channels: List<Channel>? = null
        set(value) {
            field = value
            oldPosition = -1
            // The setter also refreshes the previously selected row and stores its index in
            // oldPosition.
            selectedPosition = -1
        }

    private var oldPosition = -1
    var selectedPosition = -1
        set(value) {
            // Example: going from 2 to 5 stores 2 in oldPosition and redraws rows 5 and 2; -1 on
            // either side means there is no row to redraw.
            oldPosition = selectedPosition
            field = value

            if (field != -1)
                notifyItemChanged(field)

            if (oldPosition != -1)
                notifyItemChanged(oldPosition)
        }

    class ChannelHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView)

    /**
     * Views are inflated with the context from UnitedApp.getInstance().
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelHolder = ChannelHolder(createView(UnitedApp.getInstance(),R.layout.view_channel, parent))

    override fun getItemCount() = channels?.size ?: 0

    override fun onBindViewHolder(holder: ChannelHolder, position: Int) {

        channels?.get(position)?.let {

            // lcn 7 shows as 007; numbers with more than three digits print in full.
            holder.itemView.findViewById<TextView>(R.id.txtChannel).text = String.format("%03d", it.lcn)

            // position is fixed when the row is bound, and a tap on the tile that is already
            // selected does nothing.
            holder.itemView.findViewById<ImageView>(R.id.imgChannel).setOnClickListener {_ ->
                if (selectedPosition != position){
                    selectedPosition = position
                    runCustomFeedBack()
                    OnChannelSelected(this, selectedPosition, it)
                }
            }

            if (backgroundGradient == null){
                // A genre with its own channel background colour passes that colour to the
                // gradient; with a null genre the gradient stays null and is retried on the next
                // bind.
                backgroundGradient = if (genre?.hasChannelBackgroundColor() == true){
                    genre?.getBackgroundGradient(holder.itemView.context, genre?.getChannelColorBackground())
                } else {
                    genre?.getBackgroundGradient(holder.itemView.context)
                }

            }
            holder.itemView.findViewById<View>(R.id.viewBackgroundColored).background = backgroundGradient

            // A remote load still pending from the row's previous channel is cleared first.
            Glide.with(UnitedApp.getInstance()).clear(holder.itemView.findViewById<ImageView>(R.id.imgChannel))
            // A local icon is set first; when a URL also exists, the Glide load replaces it once
            // it arrives.
            it.getIconResource(UnitedApp.getInstance())?.let { value ->
                holder.itemView.findViewById<ImageView>(R.id.imgChannel).setImageResource(value)
            }

            it.getIconResourceUrl(UnitedApp.getInstance())?.let { value ->
                Glide.with(UnitedApp.getInstance()).load(value).into(holder.itemView.findViewById<ImageView>(R.id.imgChannel))
            }

            if (selectedPosition == position){
                holder.itemView.findViewById<View>(R.id.viewBackgroundColored).alpha = 1.0f
            } else {
                holder.itemView.findViewById<TextView>(R.id.txtChannel).setTextColor(Color.WHITE)
                holder.itemView.findViewById<View>(R.id.viewBackgroundColored).alpha = 0.0f
            }
        }

    }

    private fun createView(context: Context, layout: Int, parent: ViewGroup): View {
        val screenWidth = Utils.getScreenSize(context).width
        val view = LayoutInflater.from(context).inflate(layout, parent, false)
        // Tiles are square, each side being the screen width divided by 2.5; for example, 1080 px
        // gives 432 by 432.
        val widthSize = (screenWidth / 2.5).toInt()
        val params = RecyclerView.LayoutParams(widthSize, widthSize)
        view.layoutParams = params
        return view
    }
}
