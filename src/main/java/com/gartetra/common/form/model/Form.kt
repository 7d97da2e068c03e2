package com.gartetra.common.form.model

/**
 * A form as read from its JSON asset, e.g.
 * {"textColor": "#212121", "errorColor": "#D32F2F", "sectionList": [{"title": "...", "formItems": [...]}]}
 */
class Form {
    /** Text colour of every row, as "#RRGGBB" or "#AARRGGBB". */
    val textColor: String? = null
    /** Colour the validation prompt gives to the rules the value does not meet. */
    val errorColor: String? = null
    val sectionList: List<FormSection>? = null
}

/**
 * A group of rows. A non-empty title becomes a text header row before them.
 */
class FormSection {
    val title: String? = null
    val formItems: List<FormItem>? = null
}

/**
 * One rule of the "regex" and "password" checks, also used by the validation prompt.
 */
class FormValidationRule {
    val ruleId: String? = null
    val regexPattern: String? = null
    /** Error text of the "regex" check; may hold "[R.string.name]" placeholders. */
    val message: String? = null
}
