/*
 * Builds the settings screen: switches for autoplay and vibration, a button that opens the credits
 * screen, and policy buttons. Switch states are first read from the shared manager and listeners
 * are attached afterwards, so setting the initial state writes nothing back. Each toggle passes
 * the new value to the manager with the current context. The options menu is enabled in
 * onCreateView and filled from the settings menu resource; its close item finishes the host
 * activity.
 */
package gartetra.rmc2.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.SwitchCompat

import gartetra.rmc2.ConfigKey
import gartetra.rmc2.R
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.ext.sharedManager
import gartetra.rmc2.ui.activity.AbsActivity

class SettingsFragment : AbsFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        activity?.setTitle(getString(R.string.settings))
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call, onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true)
        return super.onCreateView(inflater, container, savedInstanceState)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val manager = sharedManager
        // Without a manager the switches keep their layout defaults, and later toggles do nothing
        // because the listeners call through a null-safe reference.
        if (manager != null) {
            requireView().findViewById<SwitchCompat>(R.id.switchAutoplay).isChecked = manager.isAutoPlayActive
            requireView().findViewById<SwitchCompat>(R.id.switchVibrate).isChecked = manager.isVibrationActive
        }

        requireView().findViewById<SwitchCompat>(R.id.switchAutoplay).setOnCheckedChangeListener { _, b -> sharedManager?.setAutoPlayActive(context, b) }

        requireView().findViewById<SwitchCompat>(R.id.switchVibrate).setOnCheckedChangeListener { _, b -> sharedManager?.setVibrationActive(context, b) }

        // The nullable cast skips the replace when there is no activity, but a host that is not an
        // AbsActivity throws.
        requireView().findViewById<Button>(R.id.btnInfo)!!.setOnClickListener {
            (activity as AbsActivity?)?.replaceFragment(InfoFragment(), true, true)
        }

        // The policy buttons have no action attached
        val btnPrivacy: Button = view.findViewById(R.id.btnPrivacyPolicy)
        btnPrivacy.setOnClickListener { }

        val btnAudiwebPrivacy: Button = view.findViewById(R.id.btnAudiwebPrivacyPolicy)
        btnAudiwebPrivacy.setOnClickListener { }

        val btnCookie: Button = view.findViewById(R.id.btnCookiePolicy)
        btnCookie.setOnClickListener { }
    }

    private fun openUrl(configKey: ConfigKey) {
        try {
            // Any failure, such as a non-string value failing the cast or no activity to handle
            // the link, is printed and swallowed; a null value opens nothing.
            val url = UnitedApp.getInstance().getConfigurationValue(configKey) as String?
            if (url != null) {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_settings, menu)
    }

    override val layout = R.layout.fragment_settings

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == com.bitdrome.rmc2.R.id.btnClose)
            activity?.finish()

        return super.onOptionsItemSelected(item)
    }

}
