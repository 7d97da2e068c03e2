/*
 * Gson fills the map from the JSON "config" object; getValue returns null when the map or the key
 * is absent.
 */
package com.gartetra.common.configuration

import com.google.gson.annotations.SerializedName

class Configuration {

    @SerializedName("config")
    var config: HashMap<String, Any?>? = null

    internal fun <T> getValue(key: String): T? = config?.get(key) as? T
}
