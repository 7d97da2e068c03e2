/*
 * Gson-mapped artist name with a list of integer channel values, parcelable between Android
 * components.
 */
package gartetra.rmc2.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Artist(@SerializedName("artist") val artist: String,
             @SerializedName("channels") val channels: List<Int>) : Parcelable
