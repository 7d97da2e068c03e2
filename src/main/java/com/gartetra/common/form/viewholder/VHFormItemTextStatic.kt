package com.gartetra.common.form.viewholder

import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.gartetra.common.R
import com.gartetra.common.form.model.FormItem
import com.gartetra.common.form.utils.FormItemUtils

/**
 * A text row: the section headers and the targets of validation prompts. The text may hold simple
 * HTML, e.g. <font color='#FF0000'>.
 */
class VHFormItemTextStatic(itemView: View) : VHFormItem<Any, String>(itemView) {

    val textView: TextView = itemView.findViewById(R.id.text_item)
    private var text: String? = null

    override fun bindView(formItem: FormItem) {
        super.bindView(formItem)

        FormItemUtils.setBackgroundColor(itemView, formItem.backgroundColor)

        // The text with its string resources replaced, then shown again as HTML through setValue.
        setTextViewStyle(formItem, textView, formItem.value)
        setValue(textView.text.toString())
    }

    override fun getValue(): String? = text

    override fun setValue(value: Any?) {
        text = value?.toString()
        textView.text = text?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
    }
}
