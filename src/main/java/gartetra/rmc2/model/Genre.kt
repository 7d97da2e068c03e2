/*
 * Models a genre that is read from JSON through Gson's serialized names and passed between Android
 * components as a Parcelable. Drawable names for the icon and wallpaper are resolved through
 * Utils.getDrawableRes, and hex strings are resolved through Color.parseColor, but only when first
 * asked for; each result is cached in a private field. writeToParcel and the Parcel constructor
 * must write and read the fields in the same order, including the channel-id flag and both counts.
 * The caches sit outside the primary constructor, so they are not parceled, copied or compared,
 * and they are recomputed after unparceling.
 */
package gartetra.rmc2.model

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.LinkedList

import gartetra.rmc2.utils.Utils

/**
 * channelsList has no serialized name and defaults to an empty list; it is parceled after the ids
 * in channels.
 */
data class Genre(
    @SerializedName("name")
    val name: String?,
    @SerializedName("icon")
    val icon: String?,
    @SerializedName("color")
    val hexColor: String?,
    @SerializedName("selectedChannelBackgroundColor")
    val selectedChannelBackgroundColor: String?,
    @SerializedName("wallpaper")
    val wallpaper: String?,
    @SerializedName("selectedChannelTextColor")
    val selectedChannelTextColor: String?,
    @SerializedName("channels")
    val channels: LinkedList<Int>?,
    var channelsList: List<Channel> = ArrayList()
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        // A non-zero flag means the channel ids follow, preceded by their count
        parcel.readInt().let {
            // For example, ids [4, 9] arrive as 1, 2, 4, 9: the flag, the count, then 4 and 9
            // added in order.
            if (it != 0) LinkedList<Int>().apply {
                var c: Int = parcel.readInt()
                while (c != 0) {
                    add(parcel.readInt())
                    c--
                }
            } else {
                // A zero flag restores channels as null, which stays distinct from an empty list,
                // written as 1, 0.
                null
            }
        },
        (parcel.readInt()).let { c ->
            ArrayList<Channel>(c).apply {
                // The count shadows the lambda parameter so it can be decremented; a count of zero
                // yields an empty list.
                var c = c
                while (c != 0) {
                    // Each entry must unparcel to a Channel; a null result throws
                    // NullPointerException.
                    add(parcel.readParcelable(Channel::class.java.classLoader)!!)
                    c--
                }
            }
        }
    )

    /**
     * Null means not yet resolved, so a lookup that finds nothing is retried on every call.
     */
    private var resourceIcon: Int? = null
    private var resourceIconSel: Int? = null
    private var resourceIconAuto: Int? = null
    private var resourceChannelBackground: Int? = null
    private var resourceColor: Int? = null
    private var resourceSelectedChannelTextColor: Int? = null
    private var resourceWallPaper: Int? = null

    fun getIconResource(context: Context): Int? {
        return if (resourceIcon == null) {
            resourceIcon = Utils.getDrawableRes(context, icon)
            // A result of 0 is taken as no matching drawable and stored as null.
            if (resourceIcon == 0)
                resourceIcon = null
            resourceIcon
        } else
            resourceIcon
    }

    fun getIconResourceSel(context: Context): Int? {
        return if (resourceIconSel == null) {
            // Looks up the name formed by appending _sel to icon, so icon news gives news_sel; a
            // null icon gives the string null_sel.
            resourceIconSel = Utils.getDrawableRes(context, "${icon}_sel")
            if (resourceIconSel == 0)
                resourceIconSel = null
            resourceIconSel
        } else
            resourceIconSel
    }

    fun getIconResourceAuto(context: Context): Int? {
        return if (resourceIconAuto == null) {
            // Same caching as the plain icon, but with the _auto suffix.
            resourceIconAuto = Utils.getDrawableRes(context, "${icon}_auto")
            if (resourceIconAuto == 0)
                resourceIconAuto = null
            resourceIconAuto
        } else
            resourceIconAuto
    }

    fun hasChannelBackgroundColor(): Boolean {
       return selectedChannelBackgroundColor != null
    }

    fun getChannelColorBackground(): Int? {
        return if (resourceChannelBackground == null) {
            // The dedicated background color is preferred and the genre color is the fallback;
            // with neither, this returns null and is recomputed next time.
            if (hasChannelBackgroundColor())
                resourceChannelBackground = Color.parseColor(selectedChannelBackgroundColor)
            else if(hasColor())
                resourceChannelBackground = getColor()
            resourceChannelBackground
        } else
            resourceChannelBackground
    }

    fun hasColor(): Boolean {
        return hexColor != null
    }

    fun getColor(): Int? {
        return if (resourceColor == null) {
            if (hexColor != null)
                // Color.parseColor throws IllegalArgumentException for an unrecognized string, so
                // a malformed hexColor fails here on every call.
                resourceColor = Color.parseColor(hexColor)
            resourceColor
        } else
            resourceColor
    }

    fun getSelectedChannelColor(): Int? {
        return if (resourceSelectedChannelTextColor == null) {
            // Falls back to Color.WHITE when no text color is given, so after the first call this
            // never returns null.
            resourceSelectedChannelTextColor = if (selectedChannelTextColor != null)
                Color.parseColor(selectedChannelTextColor)
            else
                Color.WHITE
            resourceSelectedChannelTextColor
        } else
            resourceSelectedChannelTextColor
    }

    fun getWallPaper(context: Context): Int? {
        return if (resourceWallPaper == null) {
            resourceWallPaper = Utils.getDrawableRes(context, wallpaper)
            // Same 0-to-null rule as the icon lookups.
            if (resourceWallPaper == 0)
                resourceWallPaper = null
            resourceWallPaper
        } else
            resourceWallPaper
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(icon)
        parcel.writeString(hexColor)
        parcel.writeString(selectedChannelBackgroundColor)
        parcel.writeString(wallpaper)
        parcel.writeString(selectedChannelTextColor)
        // Writes flag 1, the size, then each id; a null list writes only the 0 flag.
        if(channels != null){
            parcel.writeInt(1)
            parcel.writeInt(channels.size)
            for(i in channels)
                parcel.writeInt(i)
        } else {
            parcel.writeInt(0)
        }
       // The count comes first so the reader knows how many Channel parcelables to read.
       parcel.writeInt(channelsList.size)
        for (i in channelsList)
            parcel.writeParcelable(i, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android uses CREATOR to rebuild a Genre through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Genre> {
        override fun createFromParcel(parcel: Parcel): Genre {
            return Genre(parcel)
        }

        override fun newArray(size: Int): Array<Genre?> {
            return arrayOfNulls(size)
        }
    }


}
