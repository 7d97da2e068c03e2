/*
 * Runs a form row made of a label and an AutoCompleteTextView. bindView styles the row and sets
 * the keyboard type, capitalization and length limit from the FormItem. One shared TextWatcher
 * reports each keystroke through onFormActions.onValueChanged. setValue acts on the runtime type
 * of its argument: a String fills the field, a List supplies suggestions, and a two-entry Array
 * supplies shown suggestions paired with the values reported when one is picked. The watcher is
 * detached while text is set in code or a suggestion is chosen. setPositive puts a check icon in
 * the field's right-hand drawable slot, and setLoading and setError clear that icon.
 */
package com.gartetra.common.form.viewholder

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ProgressBar
import android.widget.TextView
import android.os.Handler

import androidx.core.content.ContextCompat

import com.gartetra.common.R
import com.gartetra.common.extensions.hideKeyboard
import com.gartetra.common.form.model.FormItem
import com.gartetra.common.form.utils.FormItemUtils

import java.util.LinkedList

open class VHFormItemAutocompleteTextField(itemView: View) : VHFormItem<Any, String>(itemView) {

    var editText: AutoCompleteTextView = itemView.findViewById(R.id.edit_text_item)
    var labelText: TextView = itemView.findViewById(R.id.label_text_item)
    var progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
    private var currentText: String? = null

    override fun bindView(formItem: FormItem) {
        super.bindView(formItem)

        setTextViewStyle(formItem, labelText, formItem.placeholder)

        FormItemUtils.setBackgroundColor(itemView, formItem.backgroundColor)

        if (formItem.secure == true) {
            editText.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        }

        // Tapping anywhere on the row moves focus into the field and asks the input method to show
        // the keyboard, so the whole row acts as the input target.
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                editText.requestFocus()
                val imm = itemView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
            }
        })


        // Removed first, so a rebound row keeps one watcher.
        editText.removeTextChangedListener(textChangedListener)
        editText.addTextChangedListener(textChangedListener)

        // The spinner is hidden on every bind so a recycled row does not keep another item's
        // loading state; only setLoading turns it on.
        progressBar.visibility = View.GONE

        // secure overrides keyboardType, so a secure item is mapped to a password input type here;
        // a null or unlisted keyboard type leaves the current input type untouched.
        var inputType = formItem.keyboardType
        if (formItem.secure == true) {
            inputType = "password"
        }

        inputType?.let {
            when (inputType) {
                "phone" -> editText.inputType = InputType.TYPE_CLASS_PHONE
                "number" -> {
                    editText.inputType = InputType.TYPE_CLASS_NUMBER
                }
                "email" -> {
                    editText.inputType =
                        (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                }
                "password" -> {
                    editText.inputType =
                        (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                }
                "textPersonName" -> {
                    editText.inputType =
                            (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)

                }
                "textPostalAddress" -> {
                    editText.inputType =
                        (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS)
                }
            }
        }

        // Each branch assigns the whole inputType rather than adding a flag, so "sentences" or
        // "words" gives plain text with that capitalization and drops any phone, number, email or
        // password type chosen above; other values change nothing.
        formItem.autoCapitalization?.let {
            when (formItem.autoCapitalization) {
                "sentences" -> {
                    editText.inputType =
                            (InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_CLASS_TEXT)
                }
                "words" -> {
                    editText.inputType =
                            (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                }
            }
        }

        // Filters are replaced only when maxLength is set: with maxLength 20 the field takes at
        // most 20 characters and also gets FormItemUtils.EMOJI_FILTER; without it neither filter
        // is installed.
        formItem.maxLength?.let {
            editText.filters = arrayOf(
                InputFilter.LengthFilter(it),
                FormItemUtils.EMOJI_FILTER
            )
        }
    }

    /**
     * Showing the spinner removes the check icon so the two never appear together; hiding the
     * spinner does not bring the icon back.
     */
    fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            removePositive()
            progressBar.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.GONE
        }
    }

    override fun setError(errorMessage: CharSequence?) {
        removePositive()
        editText.error = errorMessage
    }

    /**
     * setCompoundDrawables draws a drawable only inside its bounds, so the bounds are set to the
     * intrinsic size first; if the resource cannot be loaded the field stays unchanged.
     */
    fun setPositive() {
        val imgPositive = ContextCompat.getDrawable(itemView.context, R.drawable.ic_done)
        if (imgPositive != null) {
            imgPositive.setBounds(0, 0, imgPositive.intrinsicWidth, imgPositive.intrinsicHeight)
            editText.setCompoundDrawables(null, null, imgPositive, null)

        }
    }

    fun removePositive() {
        editText.setCompoundDrawables(null, null, null, null)
    }

    override fun setTextColor(color: Int) {
        editText.setTextColor(color)
    }

    override fun getValue(): String {
        return editText.text.toString()
    }

    /**
     * Every path ends in setError(null), which clears the error text and the check icon; a value
     * of any other type changes nothing else.
     */
    override fun setValue(value: Any?) {
        if (value == null) {
            editText.text = null
            editText.setAdapter(null)
        } else if (value is String) {
            // The watcher is detached only when the field already holds text, so filling an empty
            // field still reports the new value through onValueChanged, while replacing existing
            // text does not.
            val shouldRemoveTextListener = !TextUtils.isEmpty(editText.text)

            if (shouldRemoveTextListener) {
                editText.removeTextChangedListener(textChangedListener)
            }

            editText.setText(value.toString())

            if (shouldRemoveTextListener) {
                editText.addTextChangedListener(textChangedListener)
            }

        } else if (value is List<*>) {
            val suggestions = value as List<String>
            val adapter = ArrayAdapter<String>(
                itemView.context,
                R.layout.form_autocomplete_dropdown_item, suggestions
            )

            editText.setAdapter(adapter)

            if (suggestions.isNotEmpty()) {
                // A single suggestion equal to the current text, such as ["Paris"] while "Paris"
                // is typed, hides the dropdown because there is nothing new to pick; otherwise the
                // list opens only while the field has focus.
                if (suggestions.size == 1 && suggestions[0] == editText.text.toString()) {
                    editText.dismissDropDown()
                } else {
                    if (editText.isFocused) {
                        editText.showDropDown()
                    } else {
                        editText.dismissDropDown()
                    }
                }
            } else {
                editText.dismissDropDown()
            }
        } else if (value is Array<*>) {
            // First entry: suggestions shown in the dropdown, second entry: values reported on selection
            // Both entries must be LinkedLists, or the cast throws. results must be at least as
            // long as suggestions, since one index serves both.
            val suggestions = value[0] as LinkedList<String?>
            val results = value[1] as LinkedList<String?>

            val adapter = ArrayAdapter<String?>(
                itemView.context,
                R.layout.form_autocomplete_dropdown_item, suggestions
            )
            editText.setAdapter(adapter)

            editText.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {

                    // From here until the delayed re-attach below, the field has no watcher, so no
                    // text change in that window is reported as typing; only the paired result
                    // below is sent.
                    editText.removeTextChangedListener(textChangedListener)

                    editText.hideKeyboard()

                    editText.dismissDropDown()

                    // Reports the paired entry from results, not the shown suggestion; position
                    // counts in the filtered list, so the suggestion shown there is looked up. This
                    // throws if onFormActions is null.
                    onFormActions!!.onValueChanged(
                        this@VHFormItemAutocompleteTextField,
                        formItem,
                        results[suggestions.indexOf(adapter.getItem(position))],
                        true
                    )

                    // Re-attach the watcher once the selected text has been applied
                    Handler().postDelayed(Runnable {
                        kotlin.run {
                            // This runs 500 ms after the click, on the Looper of the thread that
                            // created the Handler.
                            editText.addTextChangedListener(textChangedListener)
                        }
                    }, 500)

                }
            }

            // Same dropdown rule as the List branch, applied to the shown suggestions.
            if (suggestions.isNotEmpty()) {
                if (suggestions.size == 1 && suggestions[0] == editText.text.toString()) {
                    editText.dismissDropDown()
                } else {
                    if (editText.isFocused) {
                        editText.showDropDown()
                    } else {
                        editText.dismissDropDown()
                    }
                }
            } else {
                editText.dismissDropDown()
            }

        }

        setError(null)
    }

    /**
     * The placeholder must be a String instance; the cast throws for any other CharSequence.
     */
    override fun setPlaceHolder(placeHolderMessage: CharSequence) {
        FormItemUtils.setText(labelText, placeHolderMessage as String)
    }

    fun isEmpty(): Boolean {
        return getValue().isEmpty()
    }

    /**
     * This single instance is detached and re-attached by bindView, setValue and the item-click
     * handler; attaching it twice would report each change twice.
     */
    private val textChangedListener: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {}

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        // Reports the full current text after each change, so typing "ab" reports "a" and then
        // "ab"; nothing is sent while onFormActions is null.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (onFormActions != null) {
                onFormActions!!.onValueChanged(
                    this@VHFormItemAutocompleteTextField,
                    formItem,
                    getValue(),
                    true
                )
            }
        }
    }

}
