/*
 * Binds a form row that pairs a country spinner with a phone-number text field and reports edits
 * through onFormActions. setValue either loads spinner data (an Array of labels plus keys, or a
 * LinkedList of labels) or fills in a number, picking the country whose key starts the string.
 * getValue joins the selected key and the trimmed text with a space. The text watcher reports with
 * a true flag on each edit, while the focus listener reports with false when focus leaves and the
 * spaceless text differs from what it held on focus gain. valuesKeys and valuesLabels are read by
 * spinner position, so they must line up index by index.
 */
package com.gartetra.common.form.viewholder

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.gartetra.common.R
import com.gartetra.common.form.adapter.FormPickerAdapter
import com.gartetra.common.form.model.FormItem
import com.gartetra.common.form.utils.FormItemUtils
import com.gartetra.common.form.utils.FormUtils
import org.json.JSONObject
import java.util.LinkedList

class VHFormItemInternationalPhoneNumber(itemView: View) : VHFormItem<Any, String>(itemView), AdapterView.OnItemSelectedListener{
    val spinner: Spinner = itemView.findViewById(R.id.spinner_item)
    val editText: EditText = itemView.findViewById(R.id.edit_text_item)
    val hintText: TextView
    /**
     * Only the Array branch of setValue sets valuesKeys, while every setAdapter call replaces
     * valuesLabels with the list the spinner shows.
     */
    var valuesKeys: LinkedList<String>? = null
    var valuesLabels: LinkedList<String>? = null
    val textWatcher: TextWatcher = object : TextWatcher{
        override fun afterTextChanged(s: Editable) {
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Match the typed text against the part of each label after its first five characters
            val prefix = valuesLabels?.find {
                return@find it != null && it.length > 5 && s.toString().startsWith(it.substring(5))
            }
            // On a match the spinner moves to that label and the field keeps only what follows the
            // label's tail; with label "ABCDE+44" and typed "+447700", the row is selected and the
            // text becomes "7700".
            if(prefix != null){
                spinner.setSelection(valuesLabels?.indexOf(prefix) ?: 0)
                editText.setText(s.toString().substringAfter(prefix.substring(5)))
            }
            // Runs on every edit, matched or not, passing the combined value from getValue.
            onFormActions?.onValueChanged(this@VHFormItemInternationalPhoneNumber, formItem, value, true)
        }
    }

    override fun setError(errorMessage: CharSequence?) {
        removePositive()
        editText.error = errorMessage
    }

    fun removePositive() {
        editText.setCompoundDrawables(null,
            null,
            null,
            null)
    }

    /**
     * A null value counts as "" and so as empty, and any value of three characters or fewer also
     * counts as empty.
     */
    fun isEmpty() : Boolean{
        return (value ?: "").length <= 3
    }

    init{
        hintText = itemView.findViewById(R.id.label_text_item)
    }

    override fun bindView(formItem: FormItem) {
        super.bindView(formItem)

        FormItemUtils.setBackgroundColor(itemView, formItem.backgroundColor)

        // Each bind clears the spinner entries and disables the row until setValue supplies a
        // list.
        setAdapter(LinkedList())
        setEnabled(false)
        hintText.visibility = View.GONE
        var placeholder = formItem.placeholder
        if(placeholder != null) {
            hintText.visibility = View.VISIBLE
            if(formItem.useResources() == true){
                placeholder = FormUtils.replaceStringResources(itemView.context, placeholder)
            }
            editText.hint = placeholder
            hintText.text = placeholder
        }

        editText.setOnFocusChangeListener(object : View.OnFocusChangeListener{
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if(!hasFocus){
                    // Spaces are dropped on both sides so that a change in spacing alone is not
                    // reported.
                    if(this@VHFormItemInternationalPhoneNumber.currentText != this@VHFormItemInternationalPhoneNumber.editText.text.toString().replace(" ", "")){
                        onFormActions?.onValueChanged(this@VHFormItemInternationalPhoneNumber, formItem, value, false)
                    }
                }else{
                    this@VHFormItemInternationalPhoneNumber.currentText = this@VHFormItemInternationalPhoneNumber.editText.text.toString().replace(" ", "")
                }
            }
        })
        // Removed first, so a rebound row keeps one watcher.
        editText.removeTextChangedListener(textWatcher)
        editText.addTextChangedListener(textWatcher)
    }

    private var currentText: String? = null
    /**
     * With keys ["+44"], position 0 and text " 7700 ", this gives "+44 7700". If there are no keys
     * or the position is past their end, the key part is "" and the result starts with a space.
     * Blank or space-only text gives null.
     */
    override fun getValue(): String? {
        return if(editText.text != null && editText.text.toString().replace(" ", "").isNotEmpty()) "${if((valuesKeys?.size ?: 0) > 0 && (valuesKeys?.size ?: 0) > spinner.selectedItemPosition) valuesKeys?.get(spinner.selectedItemPosition) ?: "" else ""} ${editText.text.toString().trim()}" else null
    }

    /**
     * An Int is compared by its string form against each adapter entry, and the first matching
     * index is returned, or -1 if none matches.
     */
    fun getItemPosition(value: Any): Int {
        val adapter = arrayAdapter
        for (i in 0 until adapter.count) {
            var value = value
            if(value is Int){
                value = value.toString()
            }
            if(value == adapter.getItem(i)){
                return i
            }
        }
        return -1
    }

    override fun setValue(value: Any?) {
        setError(null)
        if (value != null) {
            if (value is String) {
                //LOOKUP PHONE COUNTRY
                val prefix = valuesKeys?.find {
                    return@find it != null && value.startsWith(it)
                }
                if(prefix != null) {
                    spinner.setSelection(valuesKeys?.indexOf(prefix) ?: 0)

                    // The watcher is detached so that filling the field neither re-runs label
                    // matching nor reports a change. If "key " is not found, substringAfter leaves
                    // the whole string, so "+447700" stays "+447700".
                    editText.removeTextChangedListener(textWatcher)
                    editText.setText(value.substringAfter("$prefix "))
                    editText.addTextChangedListener(textWatcher)
                    return
                }

                // Strings without "+" are set with the watcher detached, while strings starting
                // with "+" keep it attached so the watcher can match a label and select the
                // country.
                if(!value.startsWith("+")){
                    editText.removeTextChangedListener(textWatcher)
                }
                editText.setText(value.toString())
                if(!value.startsWith("+")){
                    editText.addTextChangedListener(textWatcher)
                }

                // Moves the cursor to the end so that typing continues after the inserted text.
                if(editText.isFocused) {
                    editText.setSelection(editText.text.length)
                }
            } else if (value is Int) {
                val position = getItemPosition(value)
                if (position != -1) {
                    spinner.setSelection(position)
                }
            } else if (value is Array<*>) {
                // Index 0 holds the labels shown in the spinner, and index 1 holds the keys that
                // line up with them by position.
                val values = value[0] as LinkedList<String>
                valuesKeys = value[1] as LinkedList<String>
                setAdapter(values)
                setEnabled(true)
            }else if (value is LinkedList<*>) {
                spinner.tag = false
                setAdapter(value as LinkedList<String>)
                setEnabled(true)
            }else if(value is JSONObject){
                if(value.has("countryIsoCode")) {
                    val position = valuesKeys?.indexOf(value.getString("countryIsoCode"))
                    if (position != null && position != -1) {
                        spinner.setSelection(position)
                    }
                }
                if(value.has("number")){
                    editText.setText(value.getString("number"))
                }
            }
        } else {
            // A null value clears the text, empties the spinner and disables the row.
            editText.setText(null)
            setAdapter(LinkedList())
            setEnabled(false)
        }
    }

    private fun setEnabled(enabled: Boolean) {
        if (enabled) {
            // While enabled, a tap anywhere on the row opens the spinner.
            itemView.setOnClickListener {
                spinner.performClick()
            }
        } else {
            itemView.setOnClickListener(null)
        }
        spinner.isEnabled = enabled
        itemView.isFocusable = enabled
        itemView.isClickable = enabled
    }

    private val arrayAdapter: FormPickerAdapter<String> = FormPickerAdapter(
        itemView.context,
        R.layout.form_item_picker_item
    )

    /**
     * The single adapter is cleared, refilled and reassigned on each call, and the selection
     * listener is attached again each time.
     */
    private fun setAdapter(items: LinkedList<String>?) {
        arrayAdapter.clear()
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        if (items != null) {
            arrayAdapter.addAll(items)
        }
        valuesLabels = items
        spinner.adapter = arrayAdapter
        spinner.onItemSelectedListener = this
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Reports the selected position as an Int rather than the phone string, and skips a
        // position equal to the adapter count.
        if (parent.adapter.count != position) {
            if (onFormActions != null) {
                onFormActions!!.onValueChanged(
                    this@VHFormItemInternationalPhoneNumber,
                    formItem,
                    position,
                    true
                )
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}

}
