/*
 * Reads ANDROID_ID from the system settings through the app context on each access; the result is
 * typed nullable.
 */
package app.jalnetec.tunnellight.utils.id

import android.provider.Settings
import app.jalnetec.tunnellight.App

/**
 * This device's stable id (Settings.Secure.ANDROID_ID).
 */
class DeviceID {
    val deviceId: String?
        get() = Settings.Secure.getString(
            App.applicationContext().contentResolver,
            Settings.Secure.ANDROID_ID
        )
}
