package com.gartetra.common.form.listener

import com.gartetra.common.form.model.FormItem
import com.gartetra.common.form.viewholder.VHFormItem
import java.util.HashMap

interface OnFormActions {

    /**
     * The form passed validation after its "submit" button was pressed: submit key to value.
     */
    fun onSubmitClick(submitMap: HashMap<String, Any?>)

    /**
     * A row's value changed. live is true while the user types or picks, false when a field that
     * reports on focus loss is left with a new text.
     */
    fun onValueChanged(viewHolder: VHFormItem<*, *>, formItem: FormItem?, value: Any?, live: Boolean)
}
