/*
 * Builds Google ad requests and the bottom banner descriptor. The request carries the device
 * location and a "sezione" targeting value only when they are given, and the banner pairs the
 * app's bottom ad unit with one fixed 320x50 size.
 */
package gartetra.rmc2.utils

import android.location.Location
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.model.adv.GoogleMobileAdv

class AdvUtils {

    companion object {
        fun getPublisherAdRequest(location: Location?, section: String?): PublisherAdRequest {
            val builder = PublisherAdRequest.Builder()
            if (location != null) {
                builder.setLocation(location)
            }
            if (!section.isNullOrEmpty()) {
                builder.addCustomTargeting("sezione", section)
            }
            return builder.build()
        }

        /**
         * This is a getter, so each read builds a new descriptor from the current value of
         * UnitedApp's bottomAdv.
         */
        val BANNER: GoogleMobileAdv
            get() = GoogleMobileAdv(
                UnitedApp.getInstance().bottomAdv,
                arrayListOf("{320,50}")
            )
    }

}
