package com.gartetra.common.form.validator

import android.text.TextUtils
import android.util.Patterns

object FormValidatorUtils {

    @JvmStatic
    fun isValidEmail(target: CharSequence): Boolean =
        !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()

    /**
     * A phone number in the usual notations (digits, spaces, dots, dashes, parentheses, a leading
     * "+") with 6 to 15 digits, the E.164 maximum.
     */
    @JvmStatic
    fun isValidPhone(target: CharSequence): Boolean =
        !TextUtils.isEmpty(target) && Patterns.PHONE.matcher(target).matches() &&
                target.count { it.isDigit() } in 6..15
}
