package com.gartetra.common.form.adapter

import android.content.Context
import android.widget.ArrayAdapter
import androidx.annotation.LayoutRes

/**
 * The list of a picker row: resource is a layout whose root is a TextView.
 */
class FormPickerAdapter<T>(context: Context, @LayoutRes resource: Int) : ArrayAdapter<T>(context, resource)
