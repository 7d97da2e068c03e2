/*
 * Checks a form's view holders against the rule each item names in validationKeyPath and collects
 * the failures. Only visible holders are checked, and each failure both goes into the returned
 * list and is shown on its holder through setError. Rules that compare with another field look it
 * up by validationCheckId in the full holder list, hidden holders included. validationPrompt is
 * separate: it rewrites prompt text on another holder, colouring each rule by whether the current
 * value matches it.
 */
package com.gartetra.common.form.validator

import android.text.TextUtils
import com.gartetra.common.R
import com.gartetra.common.form.model.FormItem
import com.gartetra.common.form.utils.FormFinder
import com.gartetra.common.form.viewholder.VHFormItem
import com.gartetra.common.form.viewholder.VHFormItemInternationalPhoneNumber
import java.util.LinkedList
import java.util.regex.Pattern

object FormValidator {

    /**
     * Returns an empty list when every visible item passes; errors follow the order of the input
     * list.
     */
    fun validate(formItemList: List<VHFormItem<*, *>>): LinkedList<FormValidatorError> {
        val errorList = LinkedList<FormValidatorError>()
        val visibleItemList = ArrayList<VHFormItem<*, *>>()
        // Get all the visible view holders
        for (viewHolder in formItemList) {
            if (viewHolder.isVisible) {
                visibleItemList.add(viewHolder)
            }
        }
        // Holders whose formItem is null are skipped. The full list, not the visible one, is
        // passed on so cross-field lookups can reach hidden holders.
        for (viewHolder in visibleItemList) {
            viewHolder.formItem?.also {
                errorList.addAll(validate(formItemList, viewHolder, it))
            }
        }
        return errorList
    }

    private fun validate(formItemList: List<VHFormItem<*, *>>, viewHolder: VHFormItem<*, *>, formItem: FormItem): LinkedList<FormValidatorError> {
        val context = viewHolder.itemView.context
        // For international phone holders the part before the first space is dropped and the rest
        // joined, so "+1 555 0100" becomes "5550100". A value with no space is used as it is, or
        // "" if null.
        val value = if (viewHolder is VHFormItemInternationalPhoneNumber) {
            val internationalPhoneNumber = viewHolder
            val split = internationalPhoneNumber.value.toString().split(" ".toRegex()).toTypedArray()
            if (split.size >= 2) {
                internationalPhoneNumber.value.toString().substringAfter(" ").replace(" ", "")
            } else internationalPhoneNumber.value ?: ""
        } else {
            viewHolder.value
        }
        val validationList = formItem.validationRules
        val errorList = LinkedList<FormValidatorError>()

        formItem.validationKeyPath?.also { keyPath ->
            when (keyPath) {
                "regex" -> {
                    // Check if regex validation has rules
                    if (validationList != null) {
                        // Every rule is checked, so one value can collect several errors, each
                        // carrying that rule's own message. find() accepts a match anywhere in the
                        // value unless the pattern itself is anchored.
                        for (validationRule in validationList) {
                            val pattern = Pattern.compile(validationRule.regexPattern)
                            // value is cast to CharSequence, so a null or non-text value throws
                            // here.
                            val matcher = pattern.matcher(value as CharSequence)
                            if (!matcher.find()) {
                                val error = FormValidatorError.Builder(context, formItem)
                                        .setUseResource(formItem.useResources())
                                        .setMessage(validationRule.message)
                                        .build()
                                errorList.add(error)
                                viewHolder.setError(error.message)
                            }
                        }
                    }
                }
                "password" -> {
                    // Check if password field validation has rules
                    if (validationList != null) {
                        // Matching works as in the regex case, but every failure uses the fixed
                        // invalid-password message, so several failing rules give repeated
                        // identical errors.
                        for (validationRule in validationList) {
                            // Parse regular expression string
                            val pattern = Pattern.compile(validationRule.regexPattern)

                            // Check if input password matches pattern
                            val matcher = pattern.matcher(value as CharSequence)
                            if (!matcher.find()) {
                                // Add error message to list
                                val error = FormValidatorError.Builder(context, formItem)
                                        .setMessage(R.string.form_invalid_password)
                                        .build()
                                errorList.add(error)
                                viewHolder.setError(error.message)
                            }
                        }
                    }
                }
                "email" -> {
                    // Validity is decided by FormValidatorUtils; a failure gives one fixed
                    // message. The phone case below works the same way.
                    if (!FormValidatorUtils.isValidEmail(value as CharSequence)) {
                        // Add error message to list
                        val error = FormValidatorError.Builder(context, formItem)
                                .setMessage(R.string.form_invalid_email)
                                .build()
                        errorList.add(error)
                        viewHolder.setError(error.message)
                    }
                }
                "phone" -> {
                    if (!FormValidatorUtils.isValidPhone(value as CharSequence)) {
                        // Add error message to list
                        val error = FormValidatorError.Builder(context, formItem)
                                .setMessage(R.string.form_invalid_phone)
                                .build()
                        errorList.add(error)
                        viewHolder.setError(error.message)
                    }
                }
                "confirmPassword" -> {
                    // Get password view holder
                    val passwordViewHolder = FormFinder
                            .getViewHolderFromId(formItemList, formItem.validationCheckId) as VHFormItem<*, *>?
                    if (passwordViewHolder != null && value != passwordViewHolder.value) {
                        // Add error message to list
                        val error = FormValidatorError.Builder(context, formItem)
                                .setMessage(R.string.form_invalid_confirm_password)
                                .build()
                        // A mismatch with the holder named by validationCheckId gives the confirm
                        // error. Only when the values match, or that holder is not found, is an
                        // empty value reported as an invalid password.
                        errorList.add(error)
                        viewHolder.setError(error.message)
                    } else if (TextUtils.isEmpty(value as CharSequence)) {
                        // Add error message to list
                        val error = FormValidatorError.Builder(context, formItem)
                                .setMessage(R.string.form_invalid_password)
                                .build()
                        errorList.add(error)
                        viewHolder.setError(error.message)
                    }
                }
                "requiredField" -> {
                    // Uses the isNotEmpty rules, so an empty String, null or false fails the
                    // requirement.
                    if (isEmpty(viewHolder)) {
                        // Add error message to list
                        val error = FormValidatorError.Builder(context, formItem)
                                .setMessage(R.string.form_required_field)
                                .build()
                        errorList.add(error)
                        viewHolder.setError(error.message)
                    }
                }
                "alternateField" -> {
                    // Reports this item only when both it and the holder named by
                    // validationCheckId are empty, so filling either one satisfies the pair; if
                    // that holder is not found nothing is checked.
                    val alternativeVHFormItem = FormFinder
                            .getViewHolderFromId(formItemList, formItem.validationCheckId) as VHFormItem<*, *>?
                    if (alternativeVHFormItem != null) {
                        if (!isNotEmpty(alternativeVHFormItem)) {
                            if (!isNotEmpty(viewHolder)) {
                                val error = FormValidatorError.Builder(context, formItem)
                                        .setMessage(R.string.form_required_field)
                                        .build()
                                errorList.add(error)
                                viewHolder.setError(error.message)
                            }
                        }
                    }

                }
                else -> {
                }
            }
        }
        return errorList
    }

    private fun isEmpty(vhFormItem: VHFormItem<*,*>): Boolean = !isNotEmpty(vhFormItem)

    /**
     * Empty strings, null and false count as empty; any other type, such as a number, counts as
     * filled.
     */
    private fun isNotEmpty(vhFormItem: VHFormItem<*,*>): Boolean = when (val value = vhFormItem.value) {
        is String -> !TextUtils.isEmpty(value)
        is Boolean -> value == true
        null -> false
        else -> true
    }

    /**
     * Does nothing unless formItem, its rules, the list and a holder matching validationPromptId
     * are all present.
     */
    fun validationPrompt(
            formItemList: List<VHFormItem<*, *>>?,
            viewHolder: VHFormItem<*, *>?,
            formItem: FormItem?,
            errorColor: String?
    ) {
        if (formItem == null) return
        val validationList = formItem.validationRules
        if (validationList == null || formItemList == null) return
        var text: String? = null
        var target: VHFormItem<*, *>? = null
        if (formItem.validationPromptId != null) {
            text = formItem.validationPrompt
            target = FormFinder.getViewHolderFromId(formItemList, formItem.validationPromptId) as VHFormItem<*, *>?
        }
        if (target == null) return
        // Each rule turns its marker rule='id' in the prompt into color='validColor' on a match or
        // color='errorColor' otherwise; for example, with errorColor "red", a failing rule len
        // turns rule='len' into color='red'.
        for (validationRule in validationList) {
            val regexPattern = validationRule.regexPattern
            val ruleId = validationRule.ruleId

            // Check if input value matches pattern
            val matcher = Pattern.compile(regexPattern).matcher(viewHolder!!.value as CharSequence)
            val result = matcher.find()
            text = text?.replace("rule='$ruleId'", if (result) "color='${formItem.validColor}'" else "color='$errorColor'")
        }
        // The rewritten text becomes the target holder's value; markers whose ids match no rule
        // are left untouched.
        target.value = text
    }
}
