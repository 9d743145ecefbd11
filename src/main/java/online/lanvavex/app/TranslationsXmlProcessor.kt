/*
 * Replaces visible texts with entries from the translation table by re-reading a compiled layout
 * or menu XML and matching its resource references to live views or menu items. Each routine walks
 * the parser from its start to END_DOCUMENT, closes it in finally, and treats any exception as the
 * end of the pass, logging it and keeping whatever was already applied. The view and activity
 * routines differ only in where they look ids up, and each returns its argument for chaining.
 */
package online.lanvavex.app

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.TextView

import org.xmlpull.v1.XmlPullParser

object TranslationsXmlProcessor {

    /**
     * Expects each item tag to carry both a title and an id as compiled references; a missing
     * attribute, an unknown item or a non-numeric value throws and stops translation of the
     * remaining items.
     */
    fun processMenuXml(xmlResource : Int, menu : Menu) {
        try {
            // The XML is read from the application's base resources, not from the activity's
            // overridden ones.
            val localizer = LanvaVexApplication.getInstance().baseResources
            val parser = localizer.getXml(xmlResource)
            try {
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("item" == parser.name) {
                        val titleStr = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "title")
                        // In compiled XML a reference reads as "@" plus the decimal id, so
                        // "@2131230800" becomes 2131230800.
                        val titleId = Integer.parseInt(titleStr.substring(1))
                        val idStr = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id")
                        val id = Integer.parseInt(idStr.substring(1))
                        val menuItem = menu.findItem(id)
                        val translation = TranslationTable.getString(titleId)
                        // An empty translation or the literal two single quotes leaves the
                        // original title in place.
                        if (!TextUtils.isEmpty(translation) && translation != "''") {
                            menuItem.title = translation
                        }
                    }
                }
                eventType = parser.next()
            }
            } finally {
                parser.close()
            }
        } catch (e: Exception) {
            Log.e("lanvavex", e.toString())
        }
    }

    /**
     * Translates views inside an inflated hierarchy; the layout must be the one that produced the
     * view, or no ids will match.
     */
    fun processViewXml(xmlResource : Int, view: View) : View {

        try {
            val localizer = LanvaVexApplication.getInstance().baseResources
            val parser = localizer.getXml(xmlResource)
            try {
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Every start tag is checked, not only text views; tags without a text
                    // attribute, or whose text is a literal rather than a "@" reference, are
                    // skipped.
                    val titleStr = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "text")
                    if (titleStr != null) {
                        if (titleStr.startsWith("@")) {
                            val titleId = Integer.parseInt(titleStr.substring(1))
                            val translation = TranslationTable.getString(titleId)
                            if (!TextUtils.isEmpty(translation) && translation != "''") {
                                val idStr = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id")
                                // A view without an id gets null here and is left untouched, since
                                // there is nothing to look it up by.
                                val id = idStr?.substring(1)?.toInt()
                                if (id != null) {
                                    // findViewById returns null when the id is absent, which
                                    // matches neither branch and is ignored.
                                    val child = view.findViewById<View>(id)
                                    when (child) {
                                        is TextView -> {
                                            (child as TextView).text = translation
                                        }
                                        is Button -> {
                                            (child as Button).text = translation
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
            } finally {
                parser.close()
            }
        } catch (e: Exception) {
            Log.e("lanvavex", e.toString())
        }
        return view
    }

    /**
     * Same pass as processViewXml, but ids are resolved against the activity's content, so it must
     * run after setContentView.
     */
    fun processActivityXml(xmlResource : Int, activity: Activity) : Activity {

        try {
            val localizer = LanvaVexApplication.getInstance().baseResources
            val parser = localizer.getXml(xmlResource)
            try {
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    val titleStr = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "text")
                    if (titleStr != null) {
                        if (titleStr.startsWith("@")) {
                            val titleId = Integer.parseInt(titleStr.substring(1))
                            val translation = TranslationTable.getString(titleId)
                            if (!TextUtils.isEmpty(translation) && translation != "''") {
                                val idStr = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id")
                                val id = idStr?.substring(1)?.toInt()
                                if (id != null) {
                                    val view = activity.findViewById<View>(id)
                                    when (view) {
                                        is TextView -> {
                                            (view as TextView).text = translation
                                        }
                                        is Button -> {
                                            (view as Button).text = translation
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
            } finally {
                parser.close()
            }
        } catch (e: Exception) {
            Log.e("lanvavex", e.toString())
        }
        return activity
    }
}
