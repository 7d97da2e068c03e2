/*
 * Shows Wikipedia information about the artist of a song handed over as JSON in the launching
 * intent. onCreate decodes the song, shows the artist name with a progress spinner and asks
 * WikipediaController for page info. Its callback hides the spinner and passes the result to
 * mapWikiResponse. That method fills in the title and extract and loads a blurred cover and a
 * rounded icon from the page thumbnail, or from the song's artwork when there is none. Callers
 * should build the intent with getIntent so the key and JSON shape match.
 */
package gartetra.rmc2.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.gson.Gson

import gartetra.rmc2.R
import gartetra.rmc2.glide.transformation.BlurTransformation
import gartetra.rmc2.model.CurrentSong
import gartetra.rmc2.utils.GlideRequestFailed
import gartetra.rmc2.wikipedia.WikipediaController
import gartetra.rmc2.wikipedia.model.WikipediaResponse

class InfoActivity : AbsModalActivity() {

    /**
     * Set in onCreate before anything else reads it; mapWikiResponse later reads its artwork as
     * the image fallback.
     */
    lateinit var song: CurrentSong

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        // The extra holds the whole song as JSON, so it must be written by getIntent with the
        // same key and class.
        song = Gson().fromJson(intent.getStringExtra(SONG_KEY), CurrentSong::class.java)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = getString(R.string.wiki)

        // The spinner is hidden only in the Wikipedia callback, so when artist is null no request
        // is made and it stays visible.
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        // Shown at once and replaced by the page title if a page comes back.
        findViewById<TextView>(R.id.txtAuthor).text = song.artist
        song.artist?.let { artist ->
            WikipediaController(this).getWikiPageInfo(artist) {
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                mapWikiResponse(it)
            }
        }
    }

    /**
     * A null response or missing query or pages changes nothing, leaving the artist name and an
     * empty description. Only the first page is used.
     */
    private fun mapWikiResponse(response: WikipediaResponse?) {
        response?.query?.pages?.let { pages ->
            if (pages.isNotEmpty()) {
                val item = pages.first()

                /** Show info **/
                findViewById<TextView>(R.id.txtAuthor).text = item.title
                findViewById<TextView>(R.id.txtDescription).text = item.extract

                /** Blurred background **/
                item.thumbnail?.source?.let { source ->

                    Glide.with(this)
                            .load(source)
                            .transform(BlurTransformation(this))
                            .addListener(GlideRequestFailed {
                            }).into(findViewById(R.id.imgCover))

                    // The icon is made visible before loading and hidden again by the failure
                    // listener. A failed blur load does nothing, so the cover keeps its previous
                    // content.
                    findViewById<ImageView>(R.id.imgIcon).visibility = View.VISIBLE
                    Glide.with(this)
                            .load(source)
                            .transform(CenterCrop(), RoundedCorners(resources.getDimensionPixelSize(R.dimen.image_corner_radius)))
                            .addListener(GlideRequestFailed {
                                findViewById<ImageView>(R.id.imgIcon).visibility = View.GONE
                            }).into(findViewById(R.id.imgIcon))

                    // Returning here skips the album art fallback whenever the page has a
                    // thumbnail source.
                    return
                }

                /** Album Art Fallback **/
                song.artwork?.let {
                    // Reached only when the thumbnail or its source is null. If artwork is also
                    // null, no image is loaded at all.
                    Glide.with(this)
                            .load(it)
                            .transform(BlurTransformation(this))
                            .addListener(GlideRequestFailed {
                            }).into(findViewById(R.id.imgCover))

                    findViewById<ImageView>(R.id.imgIcon).visibility = View.VISIBLE
                    Glide.with(this)
                            .load(it)
                            .transform(CenterCrop(), RoundedCorners(resources.getDimensionPixelSize(R.dimen.image_corner_radius)))
                            .addListener(GlideRequestFailed {
                                findViewById<ImageView>(R.id.imgIcon).visibility = View.GONE
                            }).into(findViewById(R.id.imgIcon))
                }
            } else {
                /** Show missing info **/
                findViewById<TextView>(R.id.txtDescription).text = getString(R.string.missing_artist_info)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_settings, menu)
        // Returning true makes the inflated menu show.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        /** Handle user selection **/
        when(item?.itemId) {
            // Both the close item and the toolbar home button finish the activity. The superclass
            // is still called and its result returned.
            com.bitdrome.rmc2.R.id.btnClose, android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val SONG_KEY = "artist_key"

        fun getIntent(context: Context, song: CurrentSong): Intent {
            return Intent(context, InfoActivity::class.java).apply {
                // Writes the whole song as JSON under SONG_KEY, the same key and class that
                // onCreate decodes.
                putExtra(SONG_KEY, Gson().toJson(song))
            }
        }
    }
}
