/*
 * Answers string and text lookups from TranslationTable first. It falls back to the normal
 * resources when the table is null or returns no entry. Most overrides also fall back on
 * NoClassDefFoundError, while getText with a default catches Exception instead. Array lookups
 * return a one-element array holding the translated string.
 */
package online.lanvavex.app

import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log

class LanvaVexResourcesKt : Resources {


    constructor(assets: AssetManager, metrics: DisplayMetrics, config: Configuration) : super(
        assets,
        metrics,
        config
    )


    /**
     * An empty or null translation returns def when def is given. When def is null, the
     * translation itself is returned, even if null or empty, without consulting super.
     */
    override fun getText(id: Int, def: CharSequence?): CharSequence? {
        try {
            val str = TranslationTable?.getString(id)

            // toString drops any styling that def carried.
            if (TextUtils.isEmpty(str) && def != null) return def.toString()

            return str
        } catch (t: Exception) {
            return super.getText(id, def)
        }
    }

    override fun getString(id: Int): String {
        try {
            return TranslationTable?.getString(id) ?: super.getString(id)
        } catch (t: NoClassDefFoundError) {
            return super.getString(id)
        }
    }

    override fun getString(id: Int, vararg formatArgs: Any): String {
        try {
            // If formatting fails, for example "%d" given a String argument, the message is logged
            // and the unformatted template is returned.
            var str = TranslationTable?.getString(id) ?: return super.getString(id, *formatArgs)
            try {
                str = String.format(str, *formatArgs)
            } catch (t: Exception) {
                Log.e("lanvavex", t.message)
            }
            return str
        } catch (t: NoClassDefFoundError) {
            return super.getString(id, *formatArgs)
        }
    }

    override fun getStringArray(id: Int): Array<String> {
        try {
            // A translated "Red" yields arrayOf("Red"), even when the resource array holds several
            // items.
            return arrayOf(TranslationTable?.getString(id) ?: return super.getStringArray(id))
        } catch (t: NoClassDefFoundError) {
            return super.getStringArray(id)
        }
    }

    override fun getText(id: Int): CharSequence {
        try {
            return TranslationTable?.getString(id) ?: super.getText(id)
        } catch (t: NoClassDefFoundError) {
            return super.getText(id)
        }
    }

    /**
     * Also wraps a single translated value, so callers always get exactly one element when a
     * translation exists.
     */
    override fun getTextArray(id: Int): Array<CharSequence> {
        try {
            val seq: CharSequence = TranslationTable?.getString(id) ?: return super.getTextArray(id)
            return arrayOf(seq)
        } catch (t: NoClassDefFoundError) {
            return super.getTextArray(id)
        }
    }
}
