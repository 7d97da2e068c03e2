/*
 * Builds ViewPager pages that show each genre's wallpaper and keeps the live page views in a map
 * keyed by position. animateItem then fades those views: the others dim to 0.3 and the chosen one
 * brightens.
 */
package gartetra.rmc2.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import kotlin.collections.HashMap

import gartetra.rmc2.R
import gartetra.rmc2.ext.inflate
import gartetra.rmc2.model.Genre

class GenrePagerAdapter : PagerAdapter() {


    /**
     * Holds only instantiated pages: entries are added in instantiateItem and removed in
     * destroyItem.
     */
    private val items = HashMap<Int, View>()
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Each page's key object is its own view.
        return view == `object`

    }

    override fun getCount(): Int {
        return genres.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        items.remove(position)
        container.removeView(`object` as View)
    }


    var genres: List<Genre> = emptyList()
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = container.inflate(R.layout.view_genre_background, false)

        // A null or -1 wallpaper is skipped, so the image view stays empty.
        genres[position].getWallPaper(container.context)?.takeIf { it != -1 }?.let {
            Glide.with(view).load(it).transition(DrawableTransitionOptions.withCrossFade())
                .into(view.findViewById<ImageView>(R.id.imgWallpaper))
        }
        // Only page 0 starts fully opaque; every other page starts dimmed.
        if (position != 0) {
            view.alpha = 0.3f
        }
        container.addView(view)
        items[position] = view
        return view
    }

    /**
     * All live pages fade to 0.3 over 250 ms, then the chosen page returns to full alpha after a
     * 500 ms delay. A page that was never instantiated is only dimmed.
     */
    fun animateItem(position: Int) {
        items.forEach {
            it.value.animate().alpha(0.3f).setStartDelay(0).setDuration(250).start()
        }
        items[position]?.let {
            it.clearAnimation()
            it.animate().setStartDelay(500).alpha(1.0f).setDuration(250).start()
        }

    }

}
