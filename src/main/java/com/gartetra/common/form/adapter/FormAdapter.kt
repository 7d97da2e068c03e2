/*
 * Adapter for the rows of a form: it turns each FormItem's type into a view type, inflates and
 * binds the matching row, and makes itself every row's OnFormActions. A row's value change goes
 * through onValueChanged, which refreshes the validation prompt and then passes the change on to
 * onFormActions. The row list used for prompts is filled only through addViewHolder. The colours
 * and onAdapterListener are read at bind time, so set them before setFormItems triggers binding.
 */
package com.gartetra.common.form.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.gartetra.common.R
import com.gartetra.common.form.listener.OnAdapterListener
import com.gartetra.common.form.listener.OnFormActions
import com.gartetra.common.form.model.FormItem
import com.gartetra.common.form.utils.FormItemUtils
import com.gartetra.common.form.utils.FormType
import com.gartetra.common.form.validator.FormValidator
import com.gartetra.common.form.viewholder.VHFormItem
import com.gartetra.common.form.viewholder.VHFormItemAutocompleteTextField
import com.gartetra.common.form.viewholder.VHFormItemButton
import com.gartetra.common.form.viewholder.VHFormItemDatePicker
import com.gartetra.common.form.viewholder.VHFormItemInternationalPhoneNumber
import com.gartetra.common.form.viewholder.VHFormItemTextStatic
import java.util.HashMap
import java.util.LinkedList

/**
 * Creates and binds the rows of a form. Every row reports its value changes here: the adapter
 * updates the validation prompts and passes them on to the OnFormActions set by the user.
 */
class FormAdapter : RecyclerView.Adapter<VHFormItem<*, *>>(), OnFormActions {

    /**
     * Given only to button rows, and only when they are bound, so rows bound before it is set
     * never receive it.
     */
    var onAdapterListener: OnAdapterListener? = null

    /**
     * While null, submits and value changes stop at this adapter.
     */
    var onFormActions: OnFormActions? = null
        private set

    /**
     * The rows created so far, in the order they were added.
     */
    var viewHolders: LinkedList<VHFormItem<*, *>>? = LinkedList()
        /**
         * Nothing here adds rows to it on bind; callers fill it through addViewHolder, and the
         * validation prompt searches it.
         */
        private set

    /**
     * Starts empty, so getItemCount is 0 until setFormItems.
     */
    private var formItems: List<FormItem> = emptyList()
    private var textColor: String? = null
    private var errorColor: String? = null

    /**
     * notifyDataSetChanged rebinds every row, which also applies the current colours and
     * listeners.
     */
    fun setFormItems(formItems: List<FormItem>) {
        this.formItems = formItems
        notifyDataSetChanged()
    }

    fun setOnFormActions(onFormActions: OnFormActions) {
        this.onFormActions = onFormActions
    }

    /**
     * Read in onBindViewHolder, so a change shows only on rows bound afterwards.
     */
    fun setTextColor(textColor: String?) {
        this.textColor = textColor
    }

    /**
     * Passed to the validator on each value change, so a new colour applies from the next change.
     */
    fun setErrorColor(errorColor: String?) {
        this.errorColor = errorColor
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside formItems.
     */
    fun getItem(position: Int): FormItem = formItems[position]

    fun clearViewHolders() {
        // Assigns a new list instead of clearing the old one, so a reference taken earlier keeps
        // the old rows.
        viewHolders = LinkedList()
    }

    fun addViewHolder(viewHolder: VHFormItem<*, *>) {
        viewHolders?.add(viewHolder)
    }

    override fun getItemCount(): Int = formItems.size

    /**
     * The ordinal of the item's FormType. Throws IllegalArgumentException for an unknown type.
     */
    override fun getItemViewType(position: Int): Int = FormType.getType(formItems[position].type).ordinal

    /**
     * Throws IllegalArgumentException for RADIO, which has no row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHFormItem<*, *> {
        val inflater = LayoutInflater.from(parent.context)
        // viewType is the ordinal from getItemViewType, so both must use the same FormType order.
        return when (FormType.getType(viewType)) {
            FormType.TEXT_STATIC ->
                VHFormItemTextStatic(inflater.inflate(R.layout.form_item_text_static, parent, false))
            FormType.AUTOCOMPLETE_TEXT_FIELD ->
                VHFormItemAutocompleteTextField(inflater.inflate(R.layout.form_item_autocomplete_text_field, parent, false))
            FormType.DATE_PICKER ->
                VHFormItemDatePicker(inflater.inflate(R.layout.form_item_date_picker, parent, false))
            FormType.INTERNATIONAL_PHONE_NUMBER ->
                VHFormItemInternationalPhoneNumber(inflater.inflate(R.layout.form_item_international_phone_number, parent, false))
            FormType.BUTTON ->
                VHFormItemButton(inflater.inflate(R.layout.form_item_button, parent, false))
            // An item of type "radio" gets a view type in getItemViewType and then fails here.
            FormType.RADIO -> throw IllegalArgumentException("No row for form type ${FormType.RADIO.value}")
        }
    }

    override fun onBindViewHolder(holder: VHFormItem<*, *>, position: Int) {
        // Set before bindView, so any change the row reports while binding already arrives here.
        holder.onFormActions = this
        if (holder is VHFormItemButton) {
            onAdapterListener?.let { holder.setOnAdapterListener(it) }
        }
        holder.bindView(getItem(position))
        // Applied after bindView to every non-button TextView, replacing colours set while
        // binding; a null or unparsable colour leaves them.
        FormItemUtils.parseColor(textColor)?.let { holder.setTextColor(it) }
    }

    override fun onSubmitClick(submitMap: HashMap<String, Any?>) {
        onFormActions?.onSubmitClick(submitMap)
    }

    override fun onValueChanged(viewHolder: VHFormItem<*, *>, formItem: FormItem?, value: Any?, live: Boolean) {
        // The prompt reads the row's value as text, so rows without a text value are skipped.
        if (formItem?.validationPromptId != null && viewHolder.value is CharSequence) {
            // The validator gets every collected row, not just this one.
            FormValidator.validationPrompt(viewHolders, viewHolder, formItem, errorColor)
        }
        // Forwarded after any prompt update, whether or not one ran.
        onFormActions?.onValueChanged(viewHolder, formItem, value, live)
    }
}
