package com.gartetra.common.form.model

/**
 * One row of a form. type is one of the FormType values ("textStatic", "autocompleteTextField",
 * "datePicker", "internationalPhoneNumber", "button"); the other fields apply where a row uses them.
 */
class FormItem {
    var id: String? = null
    var type: String? = null
    /** Key of the row's value in FormLayout.submitMap and in the fill object. Rows without one are not sent. */
    var submitKey: String? = null
    /** Text of a header or a button. */
    var value: String? = null
    var placeholder: String? = null
    var group: String? = null
    var backgroundColor: String? = null
    var textColor: String? = null
    var secure: Boolean? = null
    var keyboardType: String? = null
    var autoCapitalization: String? = null
    var maxLength: Int? = null
    /** When true, "[R.string.name]" placeholders in the texts are replaced by the app's strings. */
    private var useResources: Boolean? = null

    /** One of "regex", "password", "email", "phone", "confirmPassword", "requiredField", "alternateField". */
    var validationKeyPath: String? = null
    /** Id of the row compared by "confirmPassword" or "alternateField". */
    var validationCheckId: String? = null
    var validationRules: List<FormValidationRule>? = null
    /** Id of the text row that shows validationPrompt, where "rule='<ruleId>'" becomes a colour. */
    var validationPromptId: String? = null
    var validationPrompt: String? = null
    var validColor: String? = null

    /** The row is shown only while the row with this id has a value (visibleIfValue, if set). */
    var visibleIfId: String? = null
    var visibleIfValue: String? = null

    fun useResources(): Boolean = useResources == true
}
