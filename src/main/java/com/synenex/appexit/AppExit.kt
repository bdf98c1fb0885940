/*
 * Implements a Cordova plugin that handles only "closeAndRemoveTask". It finishes the activity and
 * removes its task on the UI thread, then reports success, or reports any exception message as an
 * error.
 */
package com.synenex.appexit

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray

class AppExit : CordovaPlugin() {

    override fun execute(
        action: String,
        args: JSONArray?,
        callbackContext: CallbackContext
    ): Boolean {

        if (action != "closeAndRemoveTask") {
            return false
        }

        // Both branches return true because the action was recognized; failures are reported
        // through callbackContext instead.
        return try {
            cordova.activity.runOnUiThread {
                try {
                    cordova.activity.finishAndRemoveTask()
                    callbackContext.success()
                } catch (e: Exception) {
                    callbackContext.error(e.message ?: "Close failed")
                }
            }
            true
        } catch (e: Exception) {
            callbackContext.error(e.message ?: "Unknown error")
            true
        }
    }
}
