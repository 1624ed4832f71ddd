/*
 * Reads and writes strings in the app's default shared preferences under the keys named here.
 * AppTest stores credentials under the login keys, and App.onCreate turns them into an account.
 */
package evmerel.ru.zsdbalans

import android.content.Context
import android.preference.PreferenceManager

object PrefUtils {
    const val PREFS_SELECTED_ACCOUNT = "selected_account"
    const val PREFS_LOGIN_USERNAME_KEY = "login_username"
    const val PREFS_LOGIN_PASSWORD_KEY = "login_password"

    fun saveToPrefs(context: Context, key: String, value: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply()
    }

    fun getFromPrefs(context: Context, key: String, defaultValue: String = ""): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue) ?: defaultValue
    }
}
