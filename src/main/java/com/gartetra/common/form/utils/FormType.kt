package com.gartetra.common.form.utils

/**
 * Row types: value is the "type" of a form item in the JSON, the ordinal is the adapter's view type.
 * RADIO is recognised in a form but has no row of its own.
 */
enum class FormType(val value: String) {
    TEXT_STATIC("textStatic"),
    AUTOCOMPLETE_TEXT_FIELD("autocompleteTextField"),
    DATE_PICKER("datePicker"),
    INTERNATIONAL_PHONE_NUMBER("internationalPhoneNumber"),
    BUTTON("button"),
    RADIO("radio");

    companion object {

        @JvmStatic
        fun getType(viewType: Int): FormType = values()[viewType]

        /**
         * Throws IllegalArgumentException for a type no FormType has.
         */
        @JvmStatic
        fun getType(value: String?): FormType =
            values().firstOrNull { it.value == value } ?: throw IllegalArgumentException("Unknown form item type: $value")

        @JvmStatic
        fun isValue(value: String, formType: FormType): Boolean = value == formType.value
    }
}
