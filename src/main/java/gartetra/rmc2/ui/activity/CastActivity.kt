/*
 * Modal screen that lists playback targets: this device first, then MediaRouter routes filtered
 * against the connected cast device. Tapping a route selects it through MediaRouter, while tapping
 * this device marks it selected and ends a connected session. Session callbacks from BaseActivity
 * move the adapter's selection to the device named by the new session.
 */
package gartetra.rmc2.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.mediarouter.media.MediaRouter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.framework.CastSession
import gartetra.rmc2.R
import gartetra.rmc2.model.CurrentSong
import gartetra.rmc2.ui.adapter.CastDevicesAdapter

class CastActivity : AbsModalActivity() {

    companion object {
        fun getIntent(context: Context) : Intent {
            return Intent(context, CastActivity::class.java)
        }
    }

    lateinit var song: CurrentSong

    /**
     * A route item starts casting through MediaRouter; the selection then follows from the session
     * callbacks rather than being set here.
     */
    val castDeviceAdapter = CastDevicesAdapter { device ->
        if (device.originalObject is MediaRouter.RouteInfo) {
            val router = MediaRouter.getInstance(this)
            router.selectRoute(device.originalObject)
        } else {
            setSelectedDeviceInCastAdapter(device)
            if (mCastSession != null && mCastSession!!.isConnected) {
                // true also stops playback on the receiver; a session that exists but is not
                // connected is left alone.
                mSessionManager?.endCurrentSession(true)
            }
        }
    }

    fun setSelectedDeviceInCastAdapter(device: CastDevicesAdapter.Device?) {
        castDeviceAdapter.selectedDevice = device
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.devices)

        val router = MediaRouter.getInstance(this)
        val routes = router.routes

        // The local entry is always first and wraps an EmptyObj, which is how the click handler
        // tells it apart from routes.
        val devices = mutableListOf(
                CastDevicesAdapter.Device(
                        CastDevicesAdapter.Device.Type.LocalDevice,
                        this.getString(R.string.play_on_this_device_label),
                        CastDevicesAdapter.Device.EmptyObj()
                )
        )

        val castDevice = mCastSession?.castDevice

        // Skip unknown routes and routes named like the connected device but with another id
        routes.filter { route ->
            if (route.deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_UNKNOWN) {
                return@filter false
            }

            if (castDevice != null) {
                if (route.name == castDevice.friendlyName) {
                    // For example, with the session on a device named Kitchen, a route also named
                    // Kitchen stays only if its id contains the device id, so a duplicate listing
                    // of that name is hidden.
                    return@filter route.id.contains(castDevice.deviceId)
                }
            }

            return@filter true
        }.forEach { route ->
            devices.add(
                    CastDevicesAdapter.Device(
                            CastDevicesAdapter.Device.Type.Chromecast,
                            route.name,
                            route
                    )
            )
        }

        findViewById<RecyclerView>(R.id.castDevicesList).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.castDevicesList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.castDevicesList).adapter = castDeviceAdapter

        // Devices are set after the adapter is attached; the connected device, if any, is then
        // preselected by friendly name.
        castDeviceAdapter.devices = devices
        castDevice?.let {
            castDeviceAdapter.selectedDeviceWithName(it.friendlyName)
        }
    }

    override fun onChromecastDeviceFound(ccs: CastSession?) {
        // Keeps BaseActivity's channel update and menu refresh before the selection is updated.
        super.onChromecastDeviceFound(ccs)
        // Nothing is selected when ccs or its cast device is null.
        ccs?.castDevice?.friendlyName?.let { castDeviceAdapter.selectedDeviceWithName(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_settings, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Both the close item and the home arrow finish the screen; the item still goes on to
            // the default handling.
            com.bitdrome.rmc2.R.id.btnClose,
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
