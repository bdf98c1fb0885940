/*
 * Implements a Cordova plugin that answers "getInfo" with a JSON object describing the activity's
 * first configured locale.
 */
package com.synenex.deviceformfactor

import android.content.res.Configuration

import java.util.Locale

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

class DeviceFormFactor : CordovaPlugin() {

    override fun execute(
        action: String,
        args: JSONArray?,
        callbackContext: CallbackContext
    ): Boolean {

        if (action != "getInfo") {
            return false
        }

        try {
            // Локаль
            val configuration: Configuration =
                cordova.activity.resources.configuration

            // The !! turns a null first locale into an exception, which the catch reports as an
            // error.
            val locale: Locale =
                configuration.locales[0]!!

            val result = JSONObject().apply {
                put("systemLang", locale.language ?: "")
                put("systemCountry", locale.country ?: "")
                // For example, an en-US locale yields "en", "US" and "en-US".
                put("systemLangTag", locale.toLanguageTag())
            }

            callbackContext.success(result)

        } catch (e: Exception) {
            callbackContext.error(e.message ?: "Unknown error")
        }

        // Returns true even after an error, since the action was recognized.
        return true
    }
}
