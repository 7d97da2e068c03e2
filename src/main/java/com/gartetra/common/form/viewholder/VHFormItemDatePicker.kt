/*
 * Shows a labeled date row. Tapping the row opens FormUtils.showDatePicker, seeded with the
 * current date or with the present time when none is set, and the chosen Date passes through
 * setCurrentDate into setDateText. setDateText formats with the pattern in
 * R.string.form_date_picker_format and the default locale. parseDate reads strings back with that
 * same pattern, so string input must match it. getValue returns the displayed text, not the Date.
 */
package com.gartetra.common.form.viewholder

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.gartetra.common.R
import com.gartetra.common.form.listener.OnDateSelected
import com.gartetra.common.form.model.FormItem
import com.gartetra.common.form.utils.FormItemUtils
import com.gartetra.common.form.utils.FormUtils

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class VHFormItemDatePicker(itemView: View) : VHFormItem<Any, String>(itemView) {

    var labelText: TextView = itemView.findViewById(R.id.label_text_item)
    var dateText: TextView = itemView.findViewById(R.id.date_text_item)
    private var currentDate: Date? = null


    override fun bindView(formItem: FormItem) {
        super.bindView(formItem)

        FormItemUtils.setBackgroundColor(itemView, formItem.backgroundColor)

        setTextViewStyle(formItem, labelText, formItem.placeholder)

        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showDatePicker(itemView.context)
            }
        })
    }

    /**
     * Open so a subclass can show a different picker; the default writes the picked date back
     * through setCurrentDate.
     */
    protected open fun showDatePicker(context: Context) {
        FormUtils.showDatePicker(context, currentDate ?: Date(), object : OnDateSelected {
            override fun onDateSelected(date: Date) {
                setCurrentDate(date)
            }
        })
    }


    fun setCurrentDate(currentDate: Date) {
        this.currentDate = currentDate
        setDateText(itemView.context, currentDate)
    }

    /**
     * The parts are joined as "day/month/years" before parsing, so this overload matches only a
     * format resource with that order and slash separators.
     */
    fun setCurrentDate(day: String, month: String, years: String) {
        currentDate = parseDate(itemView.context, String.format("%s/%s/%s", day, month, years))
        setDateText(itemView.context, currentDate)
    }

    /**
     * A string that fails to parse sets currentDate to null, while setDateText leaves the shown
     * text as it was.
     */
    fun setCurrentDate(dateString: String) {
        currentDate = parseDate(itemView.context, dateString)
        setDateText(itemView.context, currentDate)
    }

    override fun setError(errorMessage: CharSequence?) {
        dateText.error = errorMessage
        super.setError(errorMessage)
    }

    /**
     * A null date changes nothing on screen; a non-null one is shown formatted and clears any
     * error that setError put on the text.
     */
    private fun setDateText(context: Context, date: Date?) {
        val format: DateFormat =
            SimpleDateFormat(context.getString(R.string.form_date_picker_format), Locale.getDefault())
        if (date != null) {
            dateText.text = format.format(date)
            this.currentDate = date
            dateText.error = null
        }
    }

    override fun getValue(): String {
        return dateText.text.toString()
    }

    /**
     * null, empty strings and values of any other type are ignored, keeping the current date.
     */
    override fun setValue(value: Any?) {
        if (value != null) {
            if (value is Date) {
                setCurrentDate(value)
            } else if (value is String) {
                if (!TextUtils.isEmpty(value)) {
                    setCurrentDate(value)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun parseDate(context: Context?, dateText: String): Date? {
            if (context != null) {
                val format: DateFormat = SimpleDateFormat(
                    context.getString(R.string.form_date_picker_format),
                    Locale.getDefault()
                )
                try {
                    return format.parse(dateText)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
            return null
        }
    }


}
