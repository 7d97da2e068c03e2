package com.gartetra.common.form.listener

import com.gartetra.common.form.model.FormItem
import com.gartetra.common.form.viewholder.VHFormItem

interface OnFormLayoutListener {
    /**
     * A row has been created, bound and added to the layout (still hidden).
     */
    fun layoutInflated(viewHolder: VHFormItem<*, *>, formItem: FormItem)
}
