/*
 * Shows search results as a mixed list of Channel and Artist rows, regrouping star-genre channels
 * under labelled separator rows. updateItems builds the row list and redraws everything;
 * getItemViewType then picks the separator or item layout per row, and onBindViewHolder fills each
 * row by its runtime type. Channel rows call OnChannelClick; artist rows call the optional
 * OnArtistClick and highlight searchedText in the name. searchedText is read only while rows bind,
 * so a new value shows on the next rebind.
 */
package gartetra.rmc2.ui.adapter

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import gartetra.rmc2.R
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.ext.getGenre
import gartetra.rmc2.ext.inflate
import gartetra.rmc2.model.Artist
import gartetra.rmc2.model.Channel

class ChannelSearchAdapter(
    private val OnChannelClick: (Channel) -> Unit,
    private val OnArtistClick: ((Artist) -> Unit)? = null,
): RecyclerView.Adapter<ChannelSearchAdapter.ChannelSearchHolder>() {

    enum class Type { ITEM, SEPARATOR }

    /**
     * Holds Channel, Artist and Separator rows in display order; null counts as zero rows.
     */
    var channelList : List<Any?>? = null
    var searchedText: String? = null

    fun updateItems(items: List<Any?>?) {
        channelList = null

        // Star channels, when present, are listed first under their own label
        val starChannels = items?.filter {
            it is Channel && it.genre?.equals("star", true) == true
        } ?: listOf()
        // With items [Channel A genre "Star", Artist X, Channel B genre "rock"], rows become
        // [Separator(artist label), A, Separator(other label), X, B]; with no star channel, items
        // pass through unchanged, nulls included.
        val rows: List<Any?>? = if(starChannels.isNotEmpty()) {
            val list = arrayListOf<Any?>().also {
                val starLabel = UnitedApp.getInstance().getString(R.string.artist_channels_label)
                it.add(Separator(starLabel))
                it.addAll(starChannels)
            }

            items?.filter {
                !(it is Channel && it.genre?.equals("star", true) == true)
            }?.let {
                // When every item is a star channel, no second separator is added.
                if(it.isNotEmpty()) {
                    val otherLabel = UnitedApp.getInstance().getString(R.string.other_channels_label)
                    list.add(Separator(otherLabel))
                    list.addAll(it)
                }
            }

            list
        } else items

        channelList = rows
        notifyDataSetChanged()
    }

    class ChannelSearchHolder (view: View): RecyclerView.ViewHolder(view)
    class Separator(val label: String)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelSearchHolder {
        /**
         * viewType comes from getItemViewType, so only Separator rows get the separator layout and
         * all other rows get the item layout.
         */
        return if(viewType == Type.SEPARATOR.ordinal) {
            ChannelSearchHolder(parent.inflate(R.layout.view_channel_search_separator))
        } else {
            ChannelSearchHolder(parent.inflate(R.layout.view_channel_search))
        }
    }

    override fun getItemCount(): Int {
        return channelList?.size?:0;
    }

    override fun getItemViewType(position: Int): Int {
        // Every non-Separator row, including artists, maps to ITEM.
        return if(!channelList.isNullOrEmpty()) {
            if(channelList!![position] is Separator) {
                Type.SEPARATOR.ordinal
            } else {
                Type.ITEM.ordinal
            }
        } else {
            super.getItemViewType(position)
        }
    }

    override fun onBindViewHolder(holder: ChannelSearchHolder, position: Int) {
        channelList?.let {
            val item = it[position]

            holder.itemView.apply {
                if(item is Channel) {
                    // The LCN text is tinted only when the channel's genre has a colour.
                    val genreColor = item.getGenre()?.let { genre ->
                        if(genre.hasColor()) genre.getColor() else null
                    }
                    genreColor?.apply {
                        val color = toInt()
                        findViewById<TextView>(R.id.txtChannelLcn)?.apply {
                            setTextColor(color)
                        }
                    }

                    findViewById<TextView>(R.id.txtChannelLcn).text = item.lcn.toString()
                    findViewById<TextView>(R.id.txtChannelName).text = item.name
                    setOnClickListener { OnChannelClick(item) }

                    // Rows are recycled, and an Artist bind hides these views and greys the name,
                    // so each Channel bind restores them.
                    findViewById<TextView>(R.id.txtChannelLcn).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.txtChannelPlay).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.txtChannelName).setTextColor(Color.WHITE)

                    findViewById<View>(R.id.dividerBottom).visibility = View.GONE
                } else if(item is Artist) {
                    findViewById<TextView>(R.id.txtChannelLcn).visibility = View.GONE
                    findViewById<ImageView>(R.id.txtChannelPlay).visibility = View.GONE
                    setOnClickListener { OnArtistClick?.invoke(item) }

                    // The match ignores case. If the searched text is unset or not in the name
                    // (start -1, setSpan throws, caught), the plain name set first stays.
                    findViewById<TextView>(R.id.txtChannelName).setTextColor(Color.parseColor("#cccccc"))
                    findViewById<TextView>(R.id.txtChannelName).text = item.artist
                    searchedText?.let { searchedText ->
                        try {
                            val spannable = SpannableString(item.artist)
                            // Match ignores case; for artist "Vasco" and search "as", start is 1
                            // and the span covers 1 until 3.
                            val start = item.artist.indexOf(searchedText, 0, true)
                            // Only the matched part turns white; the rest keeps the grey set
                            // above.
                            spannable.setSpan(ForegroundColorSpan(Color.WHITE), start, start + searchedText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            findViewById<TextView>(R.id.txtChannelName).setTextColor(Color.parseColor("#cccccc"))
                            findViewById<TextView>(R.id.txtChannelName).text = spannable

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // With 5 rows, position 4 is last and hides its divider; other artist rows
                    // show it.
                    val isLast = position+1 == itemCount
                    if(isLast) {
                        findViewById<View>(R.id.dividerBottom).visibility = View.GONE
                    } else {
                        findViewById<View>(R.id.dividerBottom).visibility = View.VISIBLE
                    }
                } else if(item is Separator) {
                    // Separator rows bind only their label text.
                    findViewById<TextView>(R.id.txtSeparator).text = item.label
                }
            }
        }
    }
}
