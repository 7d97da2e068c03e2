package com.gartetra.common.utils

import android.content.Context
import android.util.TypedValue

object SizeConverter {

    /**
     * Pixels for the given dp on this context's display, e.g. 70 dp at density 3 gives 210 px.
     */
    @JvmStatic
    fun convertDpToPixel(dp: Float, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}
