/*
 * Gson-mapped channel entry that can be parceled or serialized and resolves its icon name to
 * bundled drawable ids on demand. Each icon getter asks Utils.getDrawableRes once, keeps a nonzero
 * result in its own private field, and returns null when there is no icon name or no match. A
 * Context is needed on every call, though it is only used while the cached id is still null.
 */
package gartetra.rmc2.model

import android.content.Context
import android.os.Parcelable
import java.io.Serializable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

import gartetra.rmc2.utils.Utils

@Parcelize
data class Channel(@SerializedName("genre") val genre: String,
                   @SerializedName("lcn") val lcn: Int,
                   @SerializedName("keyboard") val keyboard: Int?,
                   @SerializedName("name") val name: String,
                   @SerializedName("streamURL") val streamURL: String?,
                   @SerializedName("iconName") private val iconName: String?,
                   @SerializedName("metadataFormat") val metadataFormat: String?,
                   @SerializedName("relatedChannels") val relatedChannels: List<Int>?) : Parcelable, Serializable {
    /**
     * These caches are not constructor properties, so Parcelize does not write them, the data
     * class equality ignores them, and they start null again after unparceling.
     */
    private var resourceIcon: Int? = null
    private var resourceIconLarge: Int? = null
    private var resourceIconAuto: Int? = null

    // The icon name is treated as a remote URL only when no bundled drawable matches it
    fun getIconResourceUrl(context: Context): String? {
        // The drawable lookup runs first, so the URL result is null whenever a bundled icon
        // exists, and also when iconName itself is null.
        return if (getIconResource(context) ?: null == null){
            iconName?:null
        }else{
            null
        }
    }

    fun getIconResource(context: Context): Int? {
        if (resourceIcon == null && iconName != null) {
            resourceIcon = Utils.getDrawableRes(context, iconName)
            // A zero id is stored as null, so a name with no matching drawable is looked up again
            // on every later call.
            if (resourceIcon != null && resourceIcon == 0)
                resourceIcon = null
        }

        return resourceIcon
    }

    fun getIconResourceLarge(context: Context): Int? {
        if (resourceIconLarge == null && iconName != null) {
            // The large variant looks up the icon name with a suffix, for example "jazz" becomes
            // "jazz_large".
            resourceIconLarge = Utils.getDrawableRes(context, "${iconName}_large")
            if (resourceIconLarge != null && resourceIconLarge == 0)
                resourceIconLarge = null
        }

        return resourceIconLarge
    }

    /**
     * Uses the same name as getIconResource but fills its own cache field.
     */
    fun getIconResourceAuto(context: Context): Int? {
        if (resourceIconAuto == null && iconName != null) {
            resourceIconAuto = Utils.getDrawableRes(context, iconName)
            if (resourceIconAuto != null && resourceIconAuto == 0)
                resourceIconAuto = null
        }

        return resourceIconAuto
    }
}
