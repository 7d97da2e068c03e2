/*
 * Groups moods under a start time, end time and text, mapped from JSON by Gson and carried through
 * a Parcel. The three strings go first, then the mood count, then each Mood written by its own
 * writeToParcel and read back through Mood.CREATOR. The nested layout therefore depends on Mood
 * keeping its own reader and writer in step.
 */
package gartetra.rmc2.model.mood

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MoodWindow(
    @SerializedName("timeStart")
    val timeStart: String,
    @SerializedName("timeEnd")
    val timeEnd: String,
    @SerializedName("text")
    val text: String,
    @SerializedName("moods")
    val moods: List<Mood>
) : Parcelable {
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        mutableListOf<Mood>().apply {
            // Each createFromParcel call consumes exactly one Mood's data and advances the parcel,
            // so the next pass starts at the following mood.
            for (x in 0 until parcel.readInt()) {
                add(Mood.CREATOR.createFromParcel(parcel))
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(timeStart)
        parcel.writeString(timeEnd)
        parcel.writeString(text)
        parcel.writeInt(moods.size)
        moods.forEach {
            // Flags of 0 are passed rather than the received flags; Mood's writer ignores them
            // either way.
            it.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MoodWindow> {
            override fun createFromParcel(parcel: Parcel): MoodWindow {
                return MoodWindow(parcel)
            }

            override fun newArray(size: Int): Array<MoodWindow?> {
                return arrayOfNulls(size)
            }
        }
    }
}
