package app.jalnetec.tunnellight.sharedpreferences

import android.content.Context
import android.content.SharedPreferences
import app.jalnetec.tunnellight.App

/**
 * The app's preferences, read and written through App.applicationContext().
 */
class SharedPreferencesHelper {

    companion object {

        private const val PREFERENCES_NAME = "tunnellight_preferences"

        private val preferences: SharedPreferences
            get() = App.applicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

        /**
         * A key never written reads true: a new install is non-VIP and gets the one-time offer.
         */
        fun getBoolean(key: String): Boolean = preferences.getBoolean(key, true)

        /**
         * A key never written reads false.
         */
        fun getTryBoolean(key: String): Boolean = preferences.getBoolean(key, false)

        fun setBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

        fun getInt(key: String): Int = preferences.getInt(key, 0)

        fun setInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

        fun getString(key: String): String = preferences.getString(key, "") ?: ""

        fun setString(key: String, value: String) = preferences.edit().putString(key, value).apply()
    }
}
