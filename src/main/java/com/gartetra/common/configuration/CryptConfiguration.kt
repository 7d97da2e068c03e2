/*
 * Encrypts and decrypts string values whose key contains "key" or "secret" in any letter case, and
 * marks encrypted values by wrapping them in #. isLocalConfigUnsafe encrypts such plain values in
 * place in the map, and getValue removes the marks and decrypts when a value is read.
 */
package com.gartetra.common.configuration

import com.gartetra.common.utils.CryptoUtils

internal object CryptConfiguration {

    @JvmStatic
    fun isLocalConfigUnsafe(currentConfiguration: Configuration?, encryptedKey: String): Boolean {
        var hasKeyUnsecure = false
        // Only values of keys that already exist are replaced, so the key set does not change
        // during iteration; non-String values are left unchanged.
        currentConfiguration?.config?.keys?.forEach {
            if (isUnsecuredKey(it)) {
                val value = currentConfiguration.config?.get(it)
                if (value is String) {
                    if (!isValueEncrypted(value)) {
                        currentConfiguration.config?.put(it, "#${CryptoUtils.crypt(value, encryptedKey)}#")
                        hasKeyUnsecure = true
                    }
                }
            }
        }
        return hasKeyUnsecure
    }

    private fun isValueEncrypted(value: String) = value.startsWith("#") && value.endsWith("#")

    @JvmStatic
    fun <T> getValue(currentConfiguration: Configuration?, key: String, encryptedKey: String): T? {
        var value = currentConfiguration?.getValue<Any?>(key)
        // A matching value that lacks the # marks is returned as it is stored, without decryption.
        if (isUnsecuredKey(key) && value is String && isValueEncrypted(value)) {
            val encryptedValue = value.removePrefix("#").removeSuffix("#")
            value = CryptoUtils.decrypt(encryptedValue, encryptedKey)
        }
        return value as? T
    }

    private fun isUnsecuredKey(key: String) = key.contains("key", true) || key.contains("secret", true)
}
