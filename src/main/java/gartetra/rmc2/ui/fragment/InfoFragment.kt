/*
 * Fills the credits screen with the app name, version name and version code, plus a message built
 * from the build time. It hides the toolbar icon when hosted by an AbsActivity, and the home
 * button routes to the activity's back handling.
 */
package gartetra.rmc2.ui.fragment

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import gartetra.rmc2.BuildConfig
import gartetra.rmc2.R
import gartetra.rmc2.ui.activity.AbsActivity
import gartetra.rmc2.utils.FirebaseUtils

class InfoFragment : AbsFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        FirebaseUtils.sendCurrentScreen(activity, "credits")
        activity?.setTitle(getString(R.string.credits))
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity is AbsActivity)
            (activity as AbsActivity).hideToolbarIcon()

        requireView().findViewById<TextView>(R.id.txtCreditsTitle).text = getString(R.string.credits_title, getString(R.string.app_name), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toString())

        // The calendar is used only to pull the build year for the credits text; the full date
        // string is formatted separately.
        val cal = Calendar.getInstance()
        cal.time = BuildConfig.BUILD_TIME
        // The pattern gives weekday, day, month name, year and 24-hour time with Italian names,
        // and keeps the quoted word literally.
        val date = SimpleDateFormat("EEEE d MMMM yyyy 'alle' HH:mm", Locale.ITALIAN).format(BuildConfig.BUILD_TIME)
        requireView().findViewById<TextView>(R.id.txtCreditsMessage).text = getString(R.string.credits_text, cal.get(Calendar.YEAR).toString(), date)
    }

    override val layout = R.layout.fragment_info

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
            activity?.onBackPressed()

        return super.onOptionsItemSelected(item)
    }

}
