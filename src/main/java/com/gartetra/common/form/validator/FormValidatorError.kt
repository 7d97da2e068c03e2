package com.gartetra.common.form.validator

import android.content.Context
import androidx.annotation.StringRes
import com.gartetra.common.form.model.FormItem
import com.gartetra.common.form.utils.FormUtils

/**
 * One failed check: the row's item and the message shown on it.
 */
class FormValidatorError private constructor(val formItem: FormItem, val message: String?) {

    class Builder(private val context: Context, private val formItem: FormItem) {

        private var useResource = false
        private var message: String? = null

        /**
         * When true, "[R.string.name]" placeholders in a text message are replaced by the strings.
         */
        fun setUseResource(useResource: Boolean): Builder {
            this.useResource = useResource
            return this
        }

        fun setMessage(message: String?): Builder {
            this.message = message
            return this
        }

        fun setMessage(@StringRes messageId: Int): Builder {
            this.message = context.getString(messageId)
            return this
        }

        fun build(): FormValidatorError {
            val text = message?.let { if (useResource) FormUtils.replaceStringResources(context, it) else it }
            return FormValidatorError(formItem, text)
        }
    }
}
