/*
 * Tests the artist info screen and the cast device list under Robolectric against the local
 * server. openFromPlayer builds PlayerActivity, hands it a song, taps a menu item and builds the
 * activity that the tap starts, while info builds InfoActivity straight from its own intent
 * factory. A Wikipedia answer is awaited by the progress view turning GONE. An image is awaited
 * until its drawable is a BitmapDrawable, whose width-to-height ratio tells which picture loaded.
 * The blur transformation and WikipediaController's artist trimming are checked directly, and a
 * MediaRouteProvider subclass supplies the routes for the cast list.
 */
package gartetra.rmc2.ui

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import gartetra.rmc2.LocalServerTest
import gartetra.rmc2.R
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.glide.transformation.BlurTransformation
import gartetra.rmc2.model.CurrentSong
import gartetra.rmc2.ui.activity.CastActivity
import gartetra.rmc2.ui.activity.InfoActivity
import gartetra.rmc2.ui.activity.PlayerActivity
import gartetra.rmc2.waitFor
import gartetra.rmc2.wikipedia.WikipediaController
import gartetra.rmc2.wikipedia.model.WikipediaResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Artist info (InfoActivity, WikipediaController) and cast devices (CastActivity), opened from the player screen. */
@RunWith(RobolectricTestRunner::class)
class InfoCastTest : LocalServerTest() {
    companion object {
        /**
         * Root of the local server's artwork files, followed by a file name.
         */
        private const val ART = "http://127.0.0.1:8765/art/"
    }

    private val app get() = UnitedApp.getInstance()
    /**
     * The artwork URL is built only when a file name is given, and every song has the same title.
     */
    private fun song(artist: String, artwork: String? = null) = CurrentSong(artist = artist, title = "Brano", artwork = artwork?.let { ART + it })

    /** The player screen with [song] on air: taps menu [item] and builds the activity of the intent it starts. */
    private fun <T : Activity> openFromPlayer(item: Int, song: CurrentSong, type: Class<T>): T {
        // PlayerActivity reads the loaded configuration, so the load must be complete first.
        waitFor("the app to load") { app.manager?.isLoadCompleted == true }
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        player.onSongChanged(song) // as the player service hands the song on air to its listeners
        shadowOf(player).clickMenuItem(item)
        val intent = shadowOf(player).nextStartedActivity
        // The intent must name the expected activity class before that activity is built from it.
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun info(song: CurrentSong) =
        Robolectric.buildActivity(InfoActivity::class.java, InfoActivity.getIntent(app, song)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Width / height of the picture image [id] shows, once loaded (the host decodes sizes, not pixels). */
    private fun Activity.aspect(id: Int): Float {
        val view = findViewById<ImageView>(id)
        waitFor("image $id") { view.drawable is BitmapDrawable }
        // A 4:3 thumbnail gives 1.33 and a square artwork gives 1.0, so the ratio tells which
        // image was loaded.
        return (view.drawable as BitmapDrawable).bitmap.let { it.width.toFloat() / it.height }
    }

    /**
     * The progress view goes GONE once the answer, or the lack of one, has been handled.
     */
    private fun Activity.waitForAnswer() = waitFor("the wikipedia answer") { findViewById<View>(R.id.progress).visibility == View.GONE }

    @Test
    fun infoFromThePlayerShowsTheArtistPageWithItsThumbnail() {
        val info = openFromPlayer(R.id.btnInfo, song("The Silver Lines", "northern_skies.png"), InfoActivity::class.java)
        info.waitForAnswer()
        // The author shows the title of the found page, not the searched artist name.
        assertEquals("The Silver Lines (gruppo musicale)", info.text(R.id.txtAuthor))
        assertTrue(info.text(R.id.txtDescription).startsWith("The Silver Lines sono un gruppo musicale rock britannico"))
        // the 4:3 thumbnail, not the song's square artwork, blurred behind; the icon shown
        assertEquals(4f / 3, info.aspect(R.id.imgCover), 0.01f)
        assertEquals(1f, info.aspect(R.id.imgIcon), 0.01f)
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.imgIcon).visibility)
        shadowOf(info).clickMenuItem(R.id.btnClose)
        // The close item finishes the screen.
        assertTrue(info.isFinishing)
    }

    @Test
    fun aTitleSearchWithoutPagesFallsBackToTheFullTextSearch() {
        // no title starts with "Blue Harbor"; the article "Blue Harbour" names it in its extract
        val info = info(song("Blue Harbor"))
        info.waitForAnswer()
        assertEquals("Blue Harbour", info.text(R.id.txtAuthor))
        assertTrue(info.text(R.id.txtDescription).startsWith("I Blue Harbour"))
    }

    @Test
    fun noPageFoundShowsTheMissingInfoTextAndUpFinishes() {
        val info = info(song("Gruppo Sconosciuto", "tides.png"))
        info.waitForAnswer()
        // With no page found, the author falls back to the song's artist.
        assertEquals("Gruppo Sconosciuto", info.text(R.id.txtAuthor))
        assertEquals(info.getString(R.string.missing_artist_info), info.text(R.id.txtDescription))
        assertEquals(View.GONE, info.findViewById<View>(R.id.imgIcon).visibility)
        // The up button finishes the screen as well.
        shadowOf(info).clickMenuItem(android.R.id.home)
        assertTrue(info.isFinishing)
    }

    @Test
    fun withoutThumbnailTheSongsArtworkIsShownElseNoIcon() {
        val withArtwork = info(song("Giulia Ferri", "colori.png"))
        withArtwork.waitForAnswer()
        assertEquals("Giulia Ferri", withArtwork.text(R.id.txtAuthor))
        // With no thumbnail, the cover is the song's square artwork.
        assertEquals(1f, withArtwork.aspect(R.id.imgCover), 0.01f)
        assertEquals(View.VISIBLE, withArtwork.findViewById<View>(R.id.imgIcon).visibility)
        assertEquals(1f, withArtwork.aspect(R.id.imgIcon), 0.01f)

        val without = info(song("Giulia Ferri"))
        without.waitForAnswer()
        assertEquals(View.GONE, without.findViewById<View>(R.id.imgIcon).visibility)
        // With no thumbnail and no artwork, the cover stays empty and the icon is hidden.
        assertEquals(null, without.findViewById<ImageView>(R.id.imgCover).drawable)
    }

    @Test
    fun featuredArtistsAreCutFromTheSearch() {
        // Each name joins a second artist with "feat.", "ft." or "&".
        val titles = listOf("Elena Rossi feat. Marco Neri", "Northbound ft. Giulia Ferri", "Marco Bellini Trio & Elena Rossi").map { artist ->
            var answer: WikipediaResponse? = null
            WikipediaController(app).getWikiPageInfo(artist) { answer = it }
            waitFor(artist) { answer != null }
            // The title of the first returned page is taken as the match.
            answer!!.query!!.pages!!.first().title
        }
        // Only the part before each separator is searched.
        assertEquals(listOf("Elena Rossi", "Northbound", "Marco Bellini Trio"), titles)
    }

    @Test
    fun blurSoftensASharpEdge() {
        // left half black, right half white
        val sharp = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888)
        for (x in 50 until 100) for (y in 0 until 60) sharp.setPixel(x, y, Color.WHITE)
        for (x in 0 until 50) for (y in 0 until 60) sharp.setPixel(x, y, Color.BLACK)
        val pool = Glide.get(app).bitmapPool
        // The output size equals the source size, 100 × 60, so the pixel positions compare
        // directly.
        val blurred = BlurTransformation(app).transform(app, BitmapResource.obtain(sharp, pool)!!, 100, 60).get()

        // both sides of the edge turn grey
        assertTrue(Color.red(blurred.getPixel(49, 30)) in 1..254)
        assertTrue(Color.red(blurred.getPixel(50, 30)) in 1..254)
    }

    /** A network device (a TV) and a route of unknown type, as a MediaRouter provider announces them. */
    private class Devices(context: Context) : MediaRouteProvider(context) {
        init {
            // Every route accepts remote playback and is enabled; only the device type differs.
            fun route(id: String, name: String, type: Int) = MediaRouteDescriptor.Builder(id, name).setDeviceType(type)
                .addControlFilter(IntentFilter(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)).setEnabled(true).build()
            // The descriptor is set in the constructor, so the router sees both routes as soon as
            // the provider is added.
            descriptor = MediaRouteProviderDescriptor.Builder()
                .addRoute(route("tv", "Salotto", MediaRouter.RouteInfo.DEVICE_TYPE_TV))
                .addRoute(route("unknown", "Ignoto", MediaRouter.RouteInfo.DEVICE_TYPE_UNKNOWN)).build()
        }
        /**
         * The route controller does nothing; the test needs only the routes to be listed.
         */
        override fun onCreateRouteController(routeId: String) = object : RouteController() {}
    }

    @Test
    fun castFromThePlayerListsThisDeviceAndTheKnownRoutes() {
        val router = MediaRouter.getInstance(app)
        val devices = Devices(app)
        // The router is a process-wide instance, so the provider is removed in finally to keep its
        // routes out of other tests.
        router.addProvider(devices)
        try {
            waitFor("the routes") { router.routes.any { it.name == "Salotto" } }
            val cast = openFromPlayer(R.id.btnCast, song("Northbound"), CastActivity::class.java)
            val list = cast.findViewById<RecyclerView>(R.id.castDevicesList)
            fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
            // A row counts as checked when its check mark is visible; the result is the list of
            // their labels.
            fun checked() = rows().filter { it.findViewById<View>(R.id.deviceCheck).visibility == View.VISIBLE }
                .map { it.findViewById<TextView>(R.id.txtDevice).text.toString() }
            val thisDevice = cast.getString(R.string.play_on_this_device_label)
            waitFor("the rows") { list.childCount > 0 }
            val labels = rows().map { it.findViewById<TextView>(R.id.txtDevice).text.toString() }
            // The first row is always this device.
            assertEquals(thisDevice, labels.first())
            assertTrue("Salotto" in labels)
            // The route of unknown device type is left out of the list.
            assertTrue("Ignoto" !in labels)
            // At the start only this device is checked.
            assertEquals(listOf(thisDevice), checked())

            // the TV is selected through MediaRouter; this device again takes the check back
            rows()[labels.indexOf("Salotto")].performClick()
            waitFor("the TV route") { router.selectedRoute.name == "Salotto" }
            // Once the TV route is selected, this device loses its check and no row shows one.
            waitFor("no check") { checked().isEmpty() }
            rows()[0].performClick()
            // Tapping the first row gives the check back to this device.
            waitFor("this device checked") { checked() == listOf(thisDevice) }
        } finally {
            router.removeProvider(devices)
        }
    }
}
