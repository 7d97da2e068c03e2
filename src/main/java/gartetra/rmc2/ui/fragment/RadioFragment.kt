/*
 * Shows a two-level radio carousel: a horizontal genre list whose snapped item drives a genre
 * pager, the genre title and a channel list. A snap on the genre list goes to
 * onSnapPositionChange, which refills the channel adapter and moves the pager. A channel tap goes
 * through the channelAdapter callback to refreshChannelName, which records the channel in the
 * manager and updates the large icon and description. The manager's stored genre and channel
 * positions are the shared state. reSetPosition scrolls both lists back to them on resume, after
 * keypad or player results, and when a song change reports a channel other than the one shown.
 */
package gartetra.rmc2.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.gartetra.common.utils.SizeConverter

import kotlinx.android.synthetic.main.fragment_radio.*

import gartetra.rmc2.R
import gartetra.rmc2.application.ApplicationManager
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.ext.TabFragmentCreator
import gartetra.rmc2.model.Channel
import gartetra.rmc2.model.CurrentSong
import gartetra.rmc2.model.adv.GoogleMobileAdv
import gartetra.rmc2.player.OnSongStateChanged
import gartetra.rmc2.ui.activity.AbsActivity
import gartetra.rmc2.ui.activity.KeyboardActivity
import gartetra.rmc2.ui.activity.MainActivity
import gartetra.rmc2.ui.activity.PlayerActivity
import gartetra.rmc2.ui.activity.SettingsActivity
import gartetra.rmc2.ui.adapter.ChannelAdapter
import gartetra.rmc2.ui.adapter.GenreAdapter
import gartetra.rmc2.ui.adapter.GenrePagerAdapter
import gartetra.rmc2.ui.widget.carousel.OnSnapPositionChangeListener
import gartetra.rmc2.ui.widget.carousel.SnapOnScrollListener
import gartetra.rmc2.utils.AdvUtils
import gartetra.rmc2.utils.FirebaseUtils
import gartetra.rmc2.utils.Utils
import gartetra.rmc2.ext.getGenre
import gartetra.rmc2.ext.main
import gartetra.rmc2.ext.initTextSwitchers
import gartetra.rmc2.ext.animationEnd
import gartetra.rmc2.ext.runCustomFeedBack
import gartetra.rmc2.ext.manager
import gartetra.rmc2.ext.radioManager

class RadioFragment : AbsFragment(), OnSnapPositionChangeListener, OnSongStateChanged {

    /**
     * newInstance writes the ARG_ANIMATE flag only when the fragment built by the base creator
     * already has an arguments bundle; with none, the safe call skips the write.
     */
    companion object : TabFragmentCreator({ RadioFragment() }) {
        private const val ARG_ANIMATE = "ARG_ANIMATE"

        const val TAG = "RadioFragment"

        fun newInstance(animate: Boolean = true): AbsFragment {
            return super.newInstance().also {
                it.arguments?.putBoolean(ARG_ANIMATE, animate)
            }
        }

    }

    /**
     * Stays false until 500 ms after initAdapter runs, so snaps fired while the carousels first
     * settle produce no feedback.
     */
    private var enableFeedBack = false
    /**
     * Genre index last reported by the genre list's snap listener. It starts at 0, so a first snap
     * to 0 does not refill the channels; firstInit fills them directly instead.
     */
    private var selectedPosition = 0

    /**
     * Set by the setStartingPosition callback in firstInit. Until then, snaps force the pager with
     * forceToPosition instead of setting currentItem.
     */
    private var recyclerViewInitCompleted = false

    private val handler = Handler()
    private val pagerAdapter = GenrePagerAdapter()

    /**
     * A genre tap only scrolls the list. The actual selection arrives later through the snap
     * callback.
     */
    private val genreAdapter = GenreAdapter { _, _, position, _ ->
        recyclerView.scrollToSelected(position)
    }

    /**
     * Runs on a channel tap. The channel is recorded here only when a genre exists at the snapped
     * genre index; refreshChannelName then records it a second time.
     */
    val channelAdapter = ChannelAdapter { _, position, channel ->
        genreAdapter.getGenre(selectedPosition)?.let { genre ->
            FirebaseUtils.sendSelectedChannel(context, channel)
            manager?.setSelectedChannel(genre, channel)
        }
        recyclerViewChannels?.scrollToSelected(position)
        refreshChannelName(position)
    }

    override val layout = R.layout.fragment_radio

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        FirebaseUtils.sendCurrentScreen(activity, "radio")

        main?.title = getString(R.string.app_name)
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hands the mini player view to the host only when that host is MainActivity.
        if (activity is MainActivity) {
            (activity as MainActivity).viewMiniPlayer = viewMiniPlayer
        }
        initTextSwitchers()


        recyclerView.adapter = genreAdapter
        recyclerView.onSnapPositionChangeListener = this

        recyclerViewChannels.adapter = channelAdapter
        // Channel snaps only give feedback. A channel is chosen by tapping it, not by snapping to
        // it.
        recyclerViewChannels.onSnapPositionChangeListener = OnSnapPositionChangeListener {
            _, _ ->
            customFeedback()
        }

        // The side padding centres the first and last items. For example, a 1080 px screen at
        // density 3 gives a half width of 540; the 70 dp genre item is 210 px, so padding is 540 -
        // 105 = 435 px. The 58 dp channel item is 174 px, giving 453 px.
        val widthHalf = Utils.getScreenSize(context).width / 2.0
        // Padding recyclerView Genre
        val genreItemWidth = SizeConverter.convertDpToPixel(70F, requireContext())
        val paddingGenre = (widthHalf - (genreItemWidth / 2.0)).toInt()
        recyclerView.setPadding(paddingGenre, recyclerView.paddingTop, paddingGenre, recyclerView.paddingBottom)

        // Padding recyclerView Channel
        val channelItemWidth = SizeConverter.convertDpToPixel(58F, requireContext())
        val paddingChannel = (widthHalf - (channelItemWidth / 2.0)).toInt()
        recyclerViewChannels.setPadding(paddingChannel, recyclerViewChannels.paddingTop, paddingChannel, recyclerViewChannels.paddingBottom)

        // Both lists start invisible; firstInit fades them in after 50 ms and 125 ms delays.
        recyclerViewChannels.alpha = 0F
        recyclerView.alpha = 0F
        carouselBackground.alpha = 0F
        carouselBackground.animate().alpha(1F).setDuration(350).start()
        viewPager.alpha = 0F
        viewPager.animate().alpha(1F).setDuration(750).start()
        viewPager.pageMargin = SizeConverter.convertDpToPixel(250F, requireContext()).toInt()


        animationEnd()

        UnitedApp.getInstance().startInterstitial()


        GoogleMobileAdv.composeAdView(context, advBanner, AdvUtils.BANNER, null, true, GoogleMobileAdv.AdvLoadListener {
        })

        initAdapter()


    }

    private fun initAdapter() {
        // firstInit runs only when the application has a manager. The pager gets its adapter only
        // when the manager's genres are non-null.
        UnitedApp.getInstance().manager?.let {
            firstInit(it)
        }
        manager?.let {
            val genres = it.genres
            if (genres != null) {
                // Keeps up to five pages alive on each side of the current one.
                viewPager.offscreenPageLimit = 5
                pagerAdapter.genres = genres
                viewPager.adapter = pagerAdapter
            }
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                pagerAdapter.animateItem(position)
                Log.d(TAG, "Page selected $position")
            }
        })

        // Turns on snap feedback 500 ms after setup.
        handler.postDelayed({
            enableFeedBack = true
        }, 500)
    }


    private fun refreshChannelName(position: Int) {
        try {
            // Before a first selection nothing is recorded; after it, the channel goes under the
            // genre whose list shows it.
            manager?.setSelectedChannel(manager?.selectedGenre?.let { channelAdapter.genre }, channelAdapter.channels?.get(position))
            onSelectedChannel()
            val name = channelAdapter.channels?.get(position)?.name
            // The tag caches the name on screen, so the text is set only when the name changes.
            if (txtChannelDescription.tag != name) {
                txtChannelDescription.tag = name
                txtChannelDescription?.setText(name)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as AbsActivity).showToolbarIcon()

        // Removing first stops a repeated resume from registering this fragment again while it is
        // still registered.
        radioManager?.removeSongListener(this)
        radioManager?.registerSongListener(this)

        // 250 ms after resuming, both lists scroll to the manager's stored positions.
        handler.postDelayed({
            reSetPosition()
        }, 250)


    }

    override fun onPause() {
        super.onPause()
        radioManager?.removeSongListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_main, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Opens settings with request code 1031. onActivityResult handles no branch for
                // that code.
                startActivityForResult(SettingsActivity.getIntent(requireContext()), 1031)
            }
            R.id.nav_info -> {
                (activity as AbsActivity?)?.replaceFragment(InfoFragment(), true, true)
            }
            R.id.nav_keyboard -> {
                startActivityForResult(KeyboardActivity.getIntent(requireContext()), KeyboardActivity.REQUEST_CODE)
            }
            R.id.nav_favorite -> {
                (activity as AbsActivity?)?.replaceFragment(FavoriteFragment.newInstance(), true, true)
                FavoriteFragment.newInstance()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Scrolls the genre list first and then the channel list, both to the manager's stored
     * positions.
     */
    fun reSetPosition() {
        goToSelectedGenre()
        goToSelectedChannel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Without RESULT_OK, request 1040 only reapplies the stored genre and channel
            // positions. The keypad (1030) and the player's related channel (1040) return
            // RESULT_OK and a "SELECTED_CHANNEL" extra.
            requestCode == PlayerActivity.REQUEST_CODE && resultCode != Activity.RESULT_OK -> {
                reSetPosition()
            }
            (requestCode == KeyboardActivity.REQUEST_CODE || requestCode == PlayerActivity.REQUEST_CODE) && resultCode == Activity.RESULT_OK -> {
                val channel = data?.getParcelableExtra<Channel>(KeyboardActivity.SELECTED_CHANNEL)
                // Must be computed before setSelectedChannel overwrites the manager's genre.
                // Otherwise the comparison would always find the genres equal.
                val difGenre = manager?.selectedGenre != channel?.getGenre()

                manager?.setSelectedChannel(channel?.getGenre(), channel)
                manager?.let {
                    channelAdapter.selectedPosition = it.selectedChannelPosition
                }

                // A new genre scrolls only the genre list. Its snap refills the channels, and
                // because that genre now matches the manager, fillChannelAdapter restores the
                // stored channel.
                if (difGenre) {
                    goToSelectedGenre()
                } else {
                    goToSelectedChannel()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDurationStateChanged(progress: Int, maxProgress: Int) {

    }

    override fun onPlayerStateChanged(playing: Boolean) {

    }

    /**
     * Example: a snap from genre 2 to 3 sets selectedPosition to 3, loads genre 3's channels,
     * gives feedback and moves the pager to page 3. A repeated snap to 3 only moves the pager.
     */
    override fun onSnapPositionChange(position: Int, behavior: SnapOnScrollListener.Behavior) {

        if (selectedPosition != position) {
            selectedPosition = position
            fillChannelAdapter(position)
            customFeedback()
        }

        if (recyclerViewInitCompleted) {
            viewPager?.currentItem = position
        } else {
            viewPager?.forceToPosition(position)
        }
    }

    private fun firstInit(manager: ApplicationManager) {
        genreAdapter.genres = manager.genres
        fillChannelAdapter(manager.selectedGenrePosition, true)

        recyclerViewChannels?.animate()?.alpha(1F)?.setStartDelay(125)?.setDuration(250)?.start()
        recyclerView?.animate()?.alpha(1F)?.setStartDelay(50)?.setDuration(250)?.start()

        // The callback marks the genre list ready, so later snaps animate the pager through
        // currentItem.
        recyclerView?.setStartingPosition(manager.selectedGenrePosition) {
            recyclerViewInitCompleted = true
        }
    }

    private fun fillChannelAdapter(position: Int, init: Boolean = false) {

        // When no genre exists at the position, the title, selector and channels stay unchanged.
        val genre = genreAdapter.getGenre(position)
        genre?.let {

            val sText = SpannableString(genre.name)
            if (genre.hasColor()) {
                genre.getColor()?.let {
                    // A null name gives a span length of 0.
                    sText.setSpan(ForegroundColorSpan(it), 0, genre.name?.length ?: 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            txtGenreTitle?.setText(sText)
            channelAdapter.genre = genre
            channelSelector.setBackground(genre)
            channelAdapter.channels = genre.channelsList
            channelAdapter.notifyDataSetChanged()

            // Returning to the manager's genre restores its stored channel. After 500 ms it
            // invokes the adapter's selection callback as if that channel were tapped.
            if (manager?.selectedGenre == genre) {
                channelAdapter.selectedPosition = manager?.selectedChannelPosition ?: 0
                channelAdapter.channels?.let { channels ->
                    channels[channelAdapter.selectedPosition]?.let { channel ->
                        Handler().postDelayed({
                            channelAdapter.OnChannelSelected.invoke(channelAdapter, channelAdapter.selectedPosition, channel)
                        }, 500)
                    }
                }
            } else {
                // Any other genre starts at its first channel. Once a selection exists,
                // refreshChannelName records that first channel under this genre.
                recyclerViewChannels.smoothScrollToPosition(0)
                refreshChannelName(0)
            }
            channelAdapter.notifyItemRangeInserted(0, channelAdapter.itemCount)
        }

    }

    /**
     * Feedback is suppressed until enableFeedBack turns true.
     */
    private fun customFeedback() {
        if (enableFeedBack) {
            runCustomFeedBack()
        }
    }

    private fun goToSelectedChannel() {
        manager?.let {
            channelAdapter.selectedPosition = it.selectedChannelPosition
            recyclerViewChannels?.scrollToSelected(channelAdapter.selectedPosition)
        }
    }

    /**
     * Sets the bundled large icon first. When the channel also has an icon URL, Glide loads it
     * into the same view and replaces that icon. Without a context, nothing is shown.
     */
    private fun onSelectedChannel() {
        context?.let { context ->
            manager?.let {
                it.selectedChannel?.getIconResourceLarge(context)?.let { selectedChannelIcon.setImageResource(it) }
            }

            manager?.let {
                it.selectedChannel?.getIconResourceUrl(context)?.let {
                    Glide.with(context).load(it).into(selectedChannelIcon)
                }
            }
        }
    }

    private fun goToSelectedGenre() {
        manager?.let {
            recyclerView?.scrollToSelected(it.selectedGenrePosition)
        }
    }

    /**
     * Repositions only when the manager's channel differs from the shown one. For example, stored
     * position 4 with 2 on screen triggers reSetPosition.
     */
    override fun onSongChanged(song: CurrentSong?) {
        manager?.let {
            if (it.selectedChannelPosition != channelAdapter.selectedPosition) {
                reSetPosition()
            }
        }
    }
}
