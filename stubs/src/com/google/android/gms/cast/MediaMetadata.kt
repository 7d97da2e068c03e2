// Local stand-in for the Google Cast framework (play-services-cast-framework): it needs Google Play
// services, which no machine here has, so there is no cast device and never a session. Only the
// members the app calls exist; the app runs through them unchanged.
package com.google.android.gms.cast

import com.google.android.gms.common.images.WebImage

/** Metadata of cast media: string fields by key, and images (WebImage comes from the served play-services-base). */
class MediaMetadata(val mediaType: Int = MEDIA_TYPE_GENERIC) {

    private val strings = HashMap<String, String?>()
    private val imageList = ArrayList<WebImage>()

    val images: List<WebImage>
        get() = imageList

    fun putString(key: String, value: String?) {
        strings[key] = value
    }

    fun addImage(image: WebImage) {
        imageList.add(image)
    }

    companion object {
        const val MEDIA_TYPE_GENERIC = 0
        const val MEDIA_TYPE_MUSIC_TRACK = 3
        const val KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE"
        const val KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE"
    }
}
