/*
 * Callback that hands over a date the user picked.
 */
package com.gartetra.common.form.listener

import java.util.Date

interface OnDateSelected {
    fun onDateSelected(date: Date)
}
