package com.gartetra.common.form.listener

import android.widget.Button
import com.gartetra.common.form.model.FormItem

/**
 * Clicks on the form's buttons other than "submit".
 */
interface OnFormButtonClickListener {
    fun onButtonClick(formItem: FormItem?, button: Button?)
}
