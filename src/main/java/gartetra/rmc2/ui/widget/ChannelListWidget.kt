/*
 * Mirrors a ChannelAdapter into a plain LinearLayout inside a horizontal scroll view, creating and
 * binding holders itself rather than through a RecyclerView. The adapter observer turns insert and
 * remove notifications into holders queued in viewsToAdd and viewsToRemove, then calls
 * updateViews. updateViews scales the removed views down, rekeys the remaining holders, and only
 * after that animation ends attaches and scales up the new ones. holders maps positions to
 * on-screen holders and is what change notifications and scrollToPosition look up. The queueing
 * methods and updateViews hold both the widget's monitor and the holders lock.
 */
package gartetra.rmc2.ui.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import gartetra.rmc2.R
import gartetra.rmc2.ext.inflate
import gartetra.rmc2.ui.adapter.ChannelAdapter

class ChannelListWidget : FrameLayout {
    /**
     * The init block runs before every constructor body, so the channelList lookups in the
     * constructors come after the inflate call.
     */
    init {
        inflate(R.layout.view_channel_list, true)
    }

    /**
     * Only notifications sent after this setter registers the observer create views; items the
     * adapter already holds get none until an insert is reported for them.
     */
    var adapter: ChannelAdapter? = null
        set(value) {
            field = value
            value?.registerAdapterDataObserver(this.observer)
        }

    constructor(ctx: Context) : super(ctx) {
        // Outside the layout editor the list's children are cleared, so it starts empty and holds
        // only adapter-driven views.
        if (!isInEditMode) {
            findViewById<LinearLayout>(R.id.channelList).removeAllViews()
        }
    }

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        if (!isInEditMode) {
            findViewById<LinearLayout>(R.id.channelList).removeAllViews()
        }
    }

    constructor(ctx: Context, attrs: AttributeSet?, style: Int) : super(ctx, attrs, style) {
        if (!isInEditMode) {
            findViewById<LinearLayout>(R.id.channelList).removeAllViews()
        }
    }

    companion object {
        const val TAG = "RadioFragment"
    }

    /**
     * Keys are positions in displayed order; updateViews renumbers them from 0 with no gaps after
     * a removal.
     */
    internal val holders = SparseArray<ChannelAdapter.ChannelHolder>()
    /**
     * True between the start and the end of a removal animation; updateViews checks it to hold
     * back new views.
     */
    private var removingViews = false
    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            // Each held holder in the range is rebound in place, with no new view.
            for (position in positionStart until positionStart + itemCount) if (position >= 0 && holders.get(position) != null) {
                // Reached only for positions present in holders, so holders still waiting in
                // viewsToAdd are skipped, and rebinding reuses the existing view.
                synchronized(holders) {
                    adapter?.bindViewHolder(holders.get(position), position)
                }
            }
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            Log.d(TAG, "onItemRangeRemoved")
            // Queues the itemCount held views from positionStart.
            removeView(positionStart, itemCount)
            updateViews()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            Log.d(TAG, "onItemRangeInserted")
            // New holders are created and bound here, but updateViews is what attaches them to the
            // layout.
            addViews(positionStart, itemCount)
            updateViews()
        }
    }

    @Synchronized
    internal fun updateViews() {
        Log.d(TAG,
            "updateViews add ${viewsToAdd.size} remove ${viewsToRemove.size} holders ${holders.size()}"
        )
        synchronized(holders) {
            // Each removed view gets scaleX and scaleY animators from 1 to 0, and the set plays
            // them together.
            val animation = if (viewsToRemove.isNotEmpty()) {
                AnimatorSet().apply {
                    val animators = mutableListOf<Animator>()
                    viewsToRemove.forEach {
                        val view = it.itemView
                        view.clearAnimation()
                        ObjectAnimator.ofFloat(view, "scaleX", 1f, 0f).apply {
                            start()
                            animators.add(this)
                        }
                        ObjectAnimator.ofFloat(view, "scaleY", 1f, 0f).apply {
                            start()
                            animators.add(this)
                        }
                    }
                    // The removed holders are dropped at once, while their views stay on screen
                    // until the animation ends; the others are keyed again by their new positions.
                    val kept = (0 until holders.size()).map { holders.valueAt(it) }.filter { it !in viewsToRemove }
                    // Example: holders at 0, 1, 2 and 3 with 1 removed keep 0, 2 and 3, which are
                    // stored again as 0, 1 and 2.
                    holders.clear()
                    kept.forEachIndexed { position, holder -> holders.put(position, holder) }
                    duration = 250
                    addListener(object : AnimatorListenerAdapter() {
                        // Only when the set ends are the views detached from channelList and the
                        // removal queue emptied.
                        override fun onAnimationEnd(animation: Animator) {
                            removingViews = false
                            synchronized(holders) {
                                viewsToRemove.forEach {
                                    findViewById<LinearLayout>(R.id.channelList).removeView(it.itemView)
                                }
                            }
                            viewsToRemove.clear()
                        }
                    })
                    playTogether(animators)
                    start()
                    removingViews = true
                }
            } else {
                null
            }

            if (viewsToAdd.isNotEmpty()) {
                Log.d(TAG, "AnimationHasEnded $removingViews")
                // new views are added only once the removal animation has finished
                if (removingViews && animation != null) {
                    // The end listener added above runs first, so the old views leave before the
                    // new ones arrive.
                    animation.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            addViews()
                        }
                    })
                } else {
                    addViews()
                }
            }
        }
    }

    /**
     * Centres the holder's view with x = left - width/2 + viewWidth/2, so a 200 px view at left
     * 900 in a 1000 px widget scrolls to 500. An unknown position scrolls to 0.
     */
    fun scrollToPosition(pos: Int, delay: Long = 125) {
        postDelayed({
            val holder = holders[pos]
            val view = holder?.itemView
            val x = if (holder != null && view != null) {
                (view.left - (width / 2f) + ((view.right - view.left) / 2f)).toInt()
            } else {
                null
            }
            findViewById<HorizontalScrollView>(R.id.horizontalScroll).smoothScrollTo(x ?: 0, 0)
        }, delay)
    }

    private fun addViews() {
        synchronized(holders) {
            // Each new view starts at scale 0 and grows over 250 ms, staggered by 25 ms; the third
            // one starts at 50 ms and finishes at 300 ms.
            viewsToAdd.forEachIndexed { i, holder ->
                findViewById<LinearLayout>(R.id.channelList).addView(holder.itemView)
                holder.itemView.scaleX = 0f
                holder.itemView.scaleY = 0f
                holder.itemView
                        .animate()
                        .scaleY(1f)
                        .scaleX(1f)
                        .setDuration(250L)
                        .setStartDelay(i * 25L)
                        .start()
                // The key is the adapter position the holder was bound at.
                holders.put(holder.layoutPosition, holder)
            }
            viewsToAdd.clear()
        }
    }

    /**
     * Holders that are created and bound but not yet attached; addViews() empties this list.
     */
    private val viewsToAdd = mutableListOf<ChannelAdapter.ChannelHolder>()
    /**
     * Holders whose views are animating out; this list is emptied when the removal animation ends.
     */
    private val viewsToRemove = mutableListOf<ChannelAdapter.ChannelHolder>()

    @Synchronized
    internal fun addViews(positionStart: Int, itemCount: Int) {
        synchronized(holders) {
            for (i in positionStart until positionStart + itemCount) {
                adapter?.let {
                    val holder = it.onCreateViewHolder(
                            findViewById<LinearLayout>(R.id.channelList), it.getItemViewType(i))
                    it.bindViewHolder(holder, i)
                    viewsToAdd.add(holder)
                }

            }
        }
    }

    @Synchronized
    internal fun removeView(positionStart: Int, itemCount: Int) {
        synchronized(holders) {
            for (i in positionStart until positionStart + itemCount) {
                viewsToRemove.add(holders.get(i))
            }
        }
    }
}
