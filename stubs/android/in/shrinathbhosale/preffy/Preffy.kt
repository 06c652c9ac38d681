// Stand-in for the Preffy library (in.shrinathbhosale.preffy), which no registry here serves:
// a small key-value store over the app's default SharedPreferences, with the members the app calls.
package `in`.shrinathbhosale.preffy

import android.content.Context
import android.content.SharedPreferences

class Preffy private constructor(private val preferences: SharedPreferences) {

    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun removeAll() {
        preferences.edit().clear().apply()
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): Preffy = Preffy(
            context.applicationContext.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        )
    }
}
