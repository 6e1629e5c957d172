/*
 * Persists the session key, locale and selected mine id in one private SharedPreferences file, one
 * key per property. Setters write with apply, so the in-memory value changes at once while the
 * disk write happens later. Nullable setters remove the key on null, so their getters can tell an
 * unset value from a stored one.
 */
package com.alroro.application.util

import android.content.Context
import android.content.SharedPreferences

class ConfigStore(context: Context) {
    private val mSharedPreferences = context.getSharedPreferences("_default", Context.MODE_PRIVATE)

    var sessionKey: String?
        get() = mSharedPreferences.getString(KEY_SESSION, null)
        set(value) {
            val editor = mSharedPreferences.edit()
            if (value != null)
                editor.putString(KEY_SESSION, value)
            else
                editor.remove(KEY_SESSION)
            editor.apply()
        }

    /**
     * Never set means "en".
     */
    var locale: String
        get() = mSharedPreferences.getString(KEY_LOCALE, "en")!!
        set(value) {
            val editor = mSharedPreferences.edit()
            editor.putString(KEY_LOCALE, value)
            editor.apply()
        }

    /**
     * getInt needs a default, so contains decides absence: a stored 0 reads as 0, a missing key as
     * null.
     */
    var mineId: Int?
        get() = if (mSharedPreferences.contains(KEY_MINE_ID)) mSharedPreferences.getInt(KEY_MINE_ID, 0) else null
        set(value) {
            val editor = mSharedPreferences.edit()
            if (value != null)
                editor.putInt(KEY_MINE_ID, value)
            else
                editor.remove(KEY_MINE_ID)
            editor.apply()
        }

    companion object {
        private const val KEY_SESSION = "sessionKey"
        private const val KEY_LOCALE = "locale"
        private const val KEY_MINE_ID = "mineId"
    }
}
