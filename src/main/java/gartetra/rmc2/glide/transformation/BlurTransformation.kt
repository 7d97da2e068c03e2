/*
 * Glide transformation that blurs an image with three rounds of box blur, each a horizontal pass
 * followed by a vertical one. The two passes alternate between the pixel array and a buffer. The
 * result goes into a pooled bitmap that is the size of the source, whatever outWidth and outHeight
 * say. Every instance counts as equal, and the cache key includes RADIUS and PASSES.
 */
package gartetra.rmc2.glide.transformation

import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.security.MessageDigest

/**
 * Blurs the image with three box-blur passes (close to a gaussian blur) over its pixels, in plain
 * code so it needs no RenderScript.
 */
class BlurTransformation(context: Context) : BitmapTransformation() {

    companion object {
        private const val ID = "gartetra.rmc2.glide.transformation.BlurTransformation"
        private const val RADIUS = 25
        private const val PASSES = 3
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val width = toTransform.width
        val height = toTransform.height
        val pixels = IntArray(width * height)
        toTransform.getPixels(pixels, 0, width, 0, 0, width, height)

        // The horizontal pass writes into buffer and the vertical pass writes back into pixels, so
        // after each round the result is in pixels.
        val buffer = IntArray(pixels.size)
        repeat(PASSES) {
            blurLines(pixels, buffer, width, height, true)
            blurLines(buffer, pixels, width, height, false)
        }

        val bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * One box-blur pass along rows (horizontal) or columns: each pixel becomes the mean of the
     * 2 * RADIUS + 1 pixels around it on its line, edges repeated.
     */
    private fun blurLines(src: IntArray, dst: IntArray, width: Int, height: Int, horizontal: Boolean) {
        val lines = if (horizontal) height else width
        val length = if (horizontal) width else height
        val step = if (horizontal) 1 else width
        // With RADIUS 25 this gives 51 pixels averaged per output pixel.
        val window = 2 * RADIUS + 1

        for (line in 0 until lines) {
            val start = if (horizontal) line * width else line
            // Clamping repeats the edge pixel: index -3 reads pixel 0, and index length + 2 reads
            // the last pixel.
            fun pixel(i: Int) = src[start + i.coerceIn(0, length - 1) * step]

            var a = 0
            var r = 0
            var g = 0
            var b = 0
            // Seeds the window for output pixel 0; indices -25 to 0 all read pixel 0, so it counts
            // 26 times.
            for (i in -RADIUS..RADIUS) {
                val p = pixel(i)
                // ushr keeps the sign bit from spreading into the alpha sum.
                a += p ushr 24
                r += (p shr 16) and 0xff
                g += (p shr 8) and 0xff
                b += p and 0xff
            }

            for (i in 0 until length) {
                // Integer division truncates; each mean is at most 255, so it fits its byte.
                dst[start + i * step] =
                    ((a / window) shl 24) or ((r / window) shl 16) or ((g / window) shl 8) or (b / window)

                // Slides the window one pixel by adding the one that enters and removing the one
                // that leaves, so each step costs the same whatever the radius. A sum is at most
                // 51 × 255 = 13005.
                val next = pixel(i + RADIUS + 1)
                val previous = pixel(i - RADIUS)
                a += (next ushr 24) - (previous ushr 24)
                r += ((next shr 16) and 0xff) - ((previous shr 16) and 0xff)
                g += ((next shr 8) and 0xff) - ((previous shr 8) and 0xff)
                b += (next and 0xff) - (previous and 0xff)
            }
        }
    }

    /**
     * Matches the constant hashCode, since instances hold no state that differs.
     */
    override fun equals(other: Any?): Boolean = other is BlurTransformation

    override fun hashCode(): Int = ID.hashCode()

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Changing RADIUS or PASSES changes the cache key, so blurs made with the old values are
        // not reused.
        messageDigest.update((ID + RADIUS + PASSES).toByteArray(Key.CHARSET))
    }
}
