/*
 * Keeps five app-wide values in SharedPreferences through observable delegates. Each value is read
 * once, when the object is first initialized. Each assignment writes the new value back with
 * apply(), which is asynchronous. Four keys use the default preferences file, while firstRun stays
 * in the separate "Prefs" file. Reads return the in-memory value, so later edits to these files
 * made elsewhere are not seen.
 */
package online.lanvavex.app

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import kotlin.properties.Delegates

/**
 * Initialization calls LanvaVexApplication.getInstance(), so the first access must happen after
 * the application instance exists.
 */
object Preferences {

    // keys
    private const val KEY_CITY = "city"
    private const val KEY_TRANSLATION_TABLE_HASH = "translationTableHash"
    private const val KEY_FIRST_RUN = "first_run"
    private const val KEY_NEWS_URLS_HASH = "newsUrlsHash"
    private const val KEY_TIMER_INSPECT = "timerInspect"

    // default preferences
    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LanvaVexApplication.getInstance())

    // in default preferences
    var city by Delegates.observable(sharedPreferences.getString(KEY_CITY, "")!!) { _, _, string ->
        sharedPreferences.edit().putString(KEY_CITY, string).apply()
    }
    /**
     * An empty string is the value used when no table hash has been saved yet.
     */
    var translationTableHash by Delegates.observable(sharedPreferences.getString(KEY_TRANSLATION_TABLE_HASH, "")!!) { _, _, string ->
        sharedPreferences.edit().putString(KEY_TRANSLATION_TABLE_HASH, string).apply()
    }

    // old preferences
    private val oldSharedPreferences = LanvaVexApplication.getInstance().getSharedPreferences("Prefs", Context.MODE_PRIVATE)

    /**
     * Stays true until some code assigns false; this key is read from and written to the "Prefs"
     * file.
     */
    var firstRun by Delegates.observable(oldSharedPreferences.getBoolean(KEY_FIRST_RUN, true)) { _, _, boolean ->
        oldSharedPreferences.edit().putBoolean(KEY_FIRST_RUN, boolean).apply()
    }

    /**
     * Both this value and timerInspect default to zero when nothing has been stored.
     */
    var newsUrlsHash by Delegates.observable(sharedPreferences.getInt(KEY_NEWS_URLS_HASH, 0)) { _, _, int ->
        sharedPreferences.edit().putInt(KEY_NEWS_URLS_HASH, int).apply()
    }
    var timerInspect by Delegates.observable(sharedPreferences.getLong(KEY_TIMER_INSPECT, 0)) { _, _, long ->
        sharedPreferences.edit().putLong(KEY_TIMER_INSPECT, long).apply()
    }

}
