package com.gartetra.common.form.utils

import com.gartetra.common.form.viewholder.VHFormItem

/**
 * Row lookups. Each returns the first match in list order, or null; the cast to T is unchecked.
 */
object FormFinder {

    @JvmStatic
    fun <T> getViewHolderFromSubmitKey(formItemList: List<VHFormItem<*, *>>, submitKey: String): T? =
        formItemList.firstOrNull { it.submitKey == submitKey } as T?

    @JvmStatic
    fun <T> getVisibleViewHolderFromSubmitKey(formItemList: List<VHFormItem<*, *>>, submitKey: String): T? =
        formItemList.firstOrNull { it.isVisible && it.submitKey == submitKey } as T?

    /**
     * A null id finds nothing.
     */
    @JvmStatic
    fun <T> getViewHolderFromId(formItemList: List<VHFormItem<*, *>>, id: String?): T? =
        id?.let { formItemList.firstOrNull { vh -> vh.formItem?.id == it } } as T?
}
