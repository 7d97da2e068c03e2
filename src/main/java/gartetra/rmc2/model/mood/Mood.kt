/*
 * Holds a named mood with an image string and a list of channel ints, mapped from the JSON keys
 * name, image and channelsList by Gson, and carried between Android components as a Parcelable.
 * The writer sends both strings, then the list size, then each int, and the private constructor
 * reads them back in the same order, so the two must change together.
 */
package gartetra.rmc2.model.mood

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Mood(
    @SerializedName("name")
    val name: String,
    @SerializedName("image")
    val image: String,
    @SerializedName("channelsList")
    val channels: List<Int>
) : Parcelable {
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        mutableListOf<Int>().apply {
            // The size is read once when the range is built, so the loop consumes exactly that
            // many ints; a written size of 3 reads the next three values.
            for (x in 0 until parcel.readInt()) {
                add(parcel.readInt())
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(image)
        parcel.writeInt(channels.size)
        channels.forEach {
            parcel.writeInt(it)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Mood> {
            override fun createFromParcel(parcel: Parcel): Mood {
                return Mood(parcel)
            }

            override fun newArray(size: Int): Array<Mood?> {
                return arrayOfNulls(size)
            }
        }
    }
}
