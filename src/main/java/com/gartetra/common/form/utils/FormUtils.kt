/*
 * Loads a form definition from a JSON asset, flattens its sections into one item list with header
 * rows, and resolves textual references such as R.string.x or R.drawable.x into resource ids or
 * text. The picker functions each inflate a layout into an AlertDialog, set up the picker, show
 * the dialog and return it. The chosen value is delivered through the callback only when the set
 * button is tapped, which also dismisses the dialog.
 */
package com.gartetra.common.form.utils

import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.gartetra.common.R
import com.gartetra.common.form.listener.OnDateSelected
import com.gartetra.common.form.model.Form
import com.gartetra.common.form.model.FormItem
import java.io.IOException
import java.io.InputStreamReader
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.LinkedList
import java.util.regex.Pattern
import kotlin.jvm.JvmStatic

object FormUtils {
    private const val TAG = "FormUtils"

    @JvmStatic
    fun readForm(context: Context, path: String): Form? {
        // Only IOException is caught, so a missing asset gives null; exceptions Gson throws for
        // malformed JSON are not caught here.
        try {
            val inputStream = context.assets.open(path)
            val reader = InputStreamReader(inputStream, "UTF-8")
            // use closes the reader, and with it the asset stream, after parsing, whether or not
            // parsing succeeds.
            return reader.use { Gson().fromJson(it, Form::class.java) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Flattens sections in order into one list. A section with a non-empty title first gets a
     * TEXT_STATIC item carrying the title as its value, then its own items follow unchanged. A
     * form with no sections gives an empty list.
     */
    @JvmStatic
    fun normalizeForm(form: Form): List<FormItem> {
        // normalize form
        val formItemList = LinkedList<FormItem>()
        if (form.sectionList != null) {
            for (section in form.sectionList) {
                if (section.title != null && "" != section.title) {
                    // item header
                    val item = FormItem()
                    item.type = FormType.TEXT_STATIC.value
                    item.value = section.title
                    formItemList.add(item)
                }
                if (section.formItems != null) {
                    for (item in section.formItems) {
                        // item.type!! throws if any item in a section has a null type.
                        if (FormType.isValue(item.type!!, FormType.RADIO)) {
                            val group = item.group
                        }
                        formItemList.add(item)
                    }
                }
            }
        }
        return formItemList
    }

    /**
     * Returns -1 only when the name is null; a name with no matching drawable gives the 0 that
     * getIdentifier returns for unknown names.
     */
    @JvmStatic
    fun getImageId(context: Context, drawableName: String?): Int {
        return drawableName?.let { context.resources
                .getIdentifier(it, "drawable", context.packageName) } ?: -1
    }

    @JvmStatic
    fun replaceStringResources(context: Context, placeholder: String): String {
        // Matches placeholders like [R.string.greeting], non-greedy so several placeholders on one
        // line are found separately.
        val pattern = Pattern.compile("\\[R.string.(.*?)]")
        val matcher = pattern.matcher(placeholder)
        var formatedText = placeholder
        while (matcher.find()) {
            val key = matcher.group(0)
            // Strips the brackets, so "[R.string.greeting]" becomes "R.string.greeting", which
            // getResourceId then reduces to the name "greeting".
            val name = key.substring(1, key.length - 1)
            val id = FormUtils.getResourceId(context, name)
            // getResourceId returns 0, not -1, for an unknown string name, so that case reaches
            // getString and ends in the catch below, leaving the placeholder as it was.
            if (id != -1) {
                try {
                    val value = context.getString(id)
                    // Replaces every occurrence of the placeholder at once, so a repeated
                    // placeholder is resolved on its first match.
                    formatedText = formatedText.replace(key, value)
                } catch (e: Resources.NotFoundException) {
                    Log.d(TAG, "Resources.NotFoundException replaceStringResources: name: $name id: $id")
                }
            }
        }
        return formatedText
    }

    /**
     * Maps "R.drawable.x" or "R.string.x" to the id of x in this package; null or any other prefix
     * gives -1, and an unknown x gives 0.
     */
    @JvmStatic
    fun getResourceId(context: Context, resourceId: String?): Int {
        resourceId?.also {
            return when {
                it.startsWith("R.drawable.") -> context.resources
                        .getIdentifier(it.replace("R.drawable.", ""), "drawable", context.packageName)
                it.startsWith("R.string.") -> context.resources
                        .getIdentifier(it.replace("R.string.", ""), "string", context.packageName)
                else -> -1
            }
        }
        return -1
    }

    /**
     * Overload without a minimum date; it passes the same lower bound as the default of the
     * overload below.
     */
    @JvmStatic
    fun showDatePicker(
            context: Context,
            date: Date,
            onDateSelected: OnDateSelected
    ) = showDatePicker(context, date, -2177452800000, onDateSelected)

    @JvmStatic
    fun showDatePicker(
            context: Context,
            date: Date,
            minDate: Long = -2177452800000, // 01/01/1901 UTC
            onDateSelected: OnDateSelected
    ): AlertDialog {
        /* Inflate the dialog layout. */
        val dialogView = View.inflate(context, R.layout.dialog_datetime_picker, null)

        /* Create new AlertDialog Object. */
        val alertDialog = AlertDialog.Builder(context).create()

        // Reads the picker when the set button is tapped, builds a date at 12:00 in the default
        // time zone on the chosen day, hands it to the callback and closes the dialog.
        dialogView.findViewById<View>(R.id.date_time_set).setOnClickListener {
            // Get new date from date picker UI form
            val date_picker = dialogView.findViewById<DatePicker>(R.id.date_picker)
            date_picker.isSaveEnabled = false
            date_picker.isSaveFromParentEnabled = false
            val dateTime: Calendar = GregorianCalendar(
                    date_picker.year, date_picker.month, date_picker.dayOfMonth,
                    12, 0
            )
            val newDate = Date(dateTime.timeInMillis)
            onDateSelected.onDateSelected(newDate)
            alertDialog.dismiss()
        }
        val date_picker = dialogView.findViewById<DatePicker>(R.id.date_picker)
        date_picker.isSaveEnabled = false
        date_picker.isSaveFromParentEnabled = false
        date_picker.minDate = minDate
        // The latest selectable date is the moment the dialog opens, so future days cannot be
        // picked.
        date_picker.maxDate = System.currentTimeMillis()
        val calendar = Calendar.getInstance()
        calendar.time = date
        // Starts on the day of date; the change listener only hides the soft keyboard, and the
        // result is delivered by the set button alone.
        date_picker.init(
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH],
                calendar[Calendar.DAY_OF_MONTH]
        ) { view, year, monthOfYear, dayOfMonth ->
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(dialogView.windowToken, 0)
        }
        // Set the View for AlertDialog
        alertDialog.setView(dialogView)
        alertDialog.show()
        return alertDialog
    }

    @JvmStatic
    fun showNumberPicker(
            context: Context,
            value: Int,
            min: Int,
            max: Int,
            callback: (value: Int) -> Unit
    ): AlertDialog {
        /* Inflate the dialog layout. */
        val dialogView = View.inflate(context, R.layout.dialog_number_picker, null)

        /* Create new AlertDialog Object. */
        val alertDialog = AlertDialog.Builder(context).create()

        val numberPicker = dialogView.findViewById<NumberPicker>(R.id.number_picker)

        dialogView.findViewById<View>(R.id.number_picker_set).setOnClickListener {
            // Get new number from number picker UI form
            val newValue = numberPicker.value
            callback.invoke(newValue)
            alertDialog.dismiss()
        }

        // View state saving is off so the picker does not restore a saved value over the one set
        // below.
        numberPicker.isSaveEnabled = false
        numberPicker.isSaveFromParentEnabled = false
        // Bounds are set before the value so the starting value is applied within the new range.
        numberPicker.minValue = min
        numberPicker.maxValue = max
        numberPicker.value = value

        // Set the View for AlertDialog
        alertDialog.setView(dialogView)
        alertDialog.show()
        return alertDialog
    }
}
