/*
 * Binds a button row whose caption comes from formItem.value. Each click is forwarded to the
 * OnAdapterListener set through setOnAdapterListener, together with this holder, the FormItem and
 * the button. The row reports no form value.
 */
package com.gartetra.common.form.viewholder

import android.view.View
import android.widget.Button

import com.gartetra.common.R
import com.gartetra.common.form.listener.OnAdapterListener
import com.gartetra.common.form.model.FormItem
import com.gartetra.common.form.utils.FormItemUtils

class VHFormItemButton(itemView: View) : VHFormItem<Any, Any>(itemView) {

    var button: Button = itemView.findViewById(R.id.btnSubmit)
        internal set
    private var onAdapterListener: OnAdapterListener? = null

    override fun bindView(formItem: FormItem) {
        super.bindView(formItem)

        setTextViewStyle(formItem, button, formItem.value)

        FormItemUtils.setBackgroundColor(itemView, formItem.backgroundColor)

        // The listener field is read at click time, so setOnAdapterListener may be called before
        // or after binding; with no listener set, clicks do nothing.
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onAdapterListener?.onButtonClick(this@VHFormItemButton, formItem, button)
            }
        })
    }

    /**
     * Returns this so the call can be chained onto construction.
     */
    fun setOnAdapterListener(onAdapterListener: OnAdapterListener): VHFormItemButton {
        this.onAdapterListener = onAdapterListener
        return this
    }

    override fun getValue(): Any? {
        return null
    }
}
