/*
 * Implements a Cordova plugin that answers the "getUniqueId" action with the device's
 * Settings.Secure.ANDROID_ID value. execute schedules the lookup on the activity's UI thread,
 * where getDeviceId reads the value through the application context's content resolver and the
 * result is passed to the callback.
 */
package com.ixnenex.uniqueid

import android.content.Context
import android.provider.Settings
import android.util.Log

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray

class UniqueDeviceId : CordovaPlugin() {

    companion object {

        fun getDeviceId(context: Context): String {
            val id = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // A null lookup becomes "unknown", so callers always get a non-null string.
            return id ?: "unknown"
        }
    }

    override fun pluginInitialize() {
        Log.d("UniqueDeviceId", "Плагин инициализирован!")
    }

    override fun execute(
        action: String,
        args: JSONArray,
        callbackContext: CallbackContext
    ): Boolean {

        if (action == "getUniqueId") {

            cordova.activity?.runOnUiThread {

                val context = cordova.activity?.applicationContext

                if (context != null) {
                    val uniqueId = getDeviceId(context)
                    callbackContext.success(uniqueId)
                } else {
                    callbackContext.error("Ошибка: context = null")
                }
            }

            // Returning true marks the action as handled; the result reaches JavaScript later
            // through the callback.
            return true
        }

        // Any other action returns false, so Cordova treats it as unrecognized.
        return false
    }
}
