/*
 * Holds the server-supplied translation strings in a persistent cache: setData decodes the table
 * and parses it into key-value pairs, and the getString overloads look keys up in it. The overload
 * that takes a resource id falls back to the app's own string resources. When the user setting for
 * showing translation codes is on, a key that is found is returned instead of its text.
 */
package online.lanvavex.app

import android.util.Base64
import android.util.Log

import online.lanvavex.app.DataModels.TranslationTableJson
import online.lanvavex.app.data.local.PaperCache
import online.lanvavex.app.data.repository.UserSettingsRepository
import online.lanvavex.app.presentation.di.Injector

object TranslationTable {

val cache = PaperCache<Map<String, String>>("translationTable", LinkedHashMap<String, String>().javaClass)
val translationTableHash: String
    get() = Preferences.translationTableHash

val userSettingsRepository: UserSettingsRepository = Injector.getInstance().provideApplicationComponent().userSettingsRepository

fun init() {
}
fun setData(translationTableJson: TranslationTableJson) {
        val data = Base64.decode(translationTableJson.translationTable, Base64.DEFAULT).toString(
            Charsets.UTF_8
        )
        // With an empty hash the cached table is kept as it is, but the empty hash is still stored
        // below.
        if (translationTableJson.translationTableHash.length > 0)
        {
            val lines = data.trim().lines()
            val translationTable = LinkedHashMap<String, String>()
            for(line in lines)
            {
                // A line without ':' gives an empty key and the whole line as value
                val key = line.substring(0 until line.indexOf(':')).trim()
                var value = line.substring(line.indexOf(':') + 1).trim()

                // Removes one pair of surrounding single quotes, e.g. 'Hi' becomes Hi.
                if(value.length >= 2 && value[0] == '\'' && value[value.length-1] == '\'') {
                    value = value.substring(1,value.length-1);
                }
                // Turns written escapes, such as a backslash followed by n, into the real
                // characters, after the quotes are removed.
                value = value.replace("\\n","\n")
                value = value.replace("\\r","\r")
                value = value.replace("\\\"","\"")
                value = value.replace("\\\'","\'")

                translationTable[key] = value

            }
            cache.value = translationTable
        }
        Preferences.translationTableHash = translationTableJson.translationTableHash
    }

fun getString(key: String): String? {
    val isShowTranslationCodes = userSettingsRepository.isShowTranslationCodes
    if (isShowTranslationCodes && cache.value != null && cache.value!!.containsKey(key))
    return key

    return cache.value?.get(key)
}

fun getString(id: Int): String { //id - id aндроида
    val code: String? = TranslationCodes.getCommonCode(id)
    val isShowTranslationCodes = userSettingsRepository.isShowTranslationCodes
    if (isShowTranslationCodes && cache.value != null && cache.value!!.containsKey(code))
        return code as String

    // Falls back to the app's own resource when no key can be derived. The same fallback is used
    // below when the table has no text for the key, and any failure there yields an empty string.
    if (code.isNullOrEmpty())
        return LanvaVexApplication.getInstance().baseResources.getString(id)

    val codeText: String? = getString(code)

    return try {
        if (codeText.isNullOrEmpty())
            LanvaVexApplication.getInstance().baseResources.getString(id)
        else codeText
    } catch (e: Exception) {
        Log.e("lanvavex", e.toString())
        ""
    }
}
}
