/*
 * Radio toggles and button clicks of form rows; FormAdapter passes it only to button rows, at bind
 * time.
 */
package com.gartetra.common.form.listener

import android.widget.Button
import android.widget.RadioButton
import com.gartetra.common.form.model.FormItem
import com.gartetra.common.form.viewholder.VHFormItem

/**
 * Row events the FormAdapter hands to its layout.
 */
interface OnAdapterListener {

    fun onRadioChanged(viewHolder: VHFormItem<*, *>, formItem: FormItem?, radioButton: RadioButton?, isChecked: Boolean)

    fun onButtonClick(viewHolder: VHFormItem<*, *>, formItem: FormItem?, button: Button?)
}
