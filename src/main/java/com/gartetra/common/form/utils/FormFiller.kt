package com.gartetra.common.form.utils

import com.gartetra.common.form.model.FormItem
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

/**
 * Values to fill a form with, read by submit key from a JSONObject.
 */
object FormFiller {

    /**
     * The value under the item's submit key; a dotted key such as "address.city" is read through
     * the nested objects. Null when the item has no submit key or the value is missing or null.
     */
    @JvmStatic
    fun getValueFromFormItem(fillObject: JSONObject, formItem: FormItem): Any? {
        val path = formItem.submitKey?.split(".") ?: return null
        var container: JSONObject = fillObject
        for (i in 0 until path.size - 1) {
            container = container.optJSONObject(path[i]) ?: return null
        }
        val key = path.last()
        return if (container.has(key) && !container.isNull(key)) container.get(key) else null
    }

    /**
     * A JSONObject is used as it is, a String is parsed as JSON, any other object is turned into
     * JSON by Gson. Null when the result is not a JSON object.
     */
    @JvmStatic
    fun getJsonObjectFromContainer(container: Any): JSONObject? = try {
        when (container) {
            is JSONObject -> container
            is String -> JSONObject(container)
            else -> JSONObject(Gson().toJson(container))
        }
    } catch (e: JSONException) {
        e.printStackTrace()
        null
    }
}
