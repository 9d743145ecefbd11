/*
 * Base for slideshow sources: each subclass gives a translation key prefix and an EntryData, and
 * the shared entries getter builds TranslationEntry objects from TranslationTable using numbered
 * keys. Entry and EntryData are Serializable, so they can travel in intent extras and fragment
 * arguments.
 */
package online.lanvavex.app.slideshow

import android.widget.ImageView

import com.bumptech.glide.Glide

import java.io.Serializable

import online.lanvavex.app.TranslationTable

abstract class SlideshowDataManager {

    interface Entry : Serializable {
        val title: String
        val description: String

        fun loadImage(imageView: ImageView)
    }

    data class EntryData(
        val showAnytimeLogo: Boolean,
        val entries: List<Entry>
    ) : Serializable

    class TranslationEntry(
        override val title: String,
        override val description: String,
        val imageUrl: String
    ) : Entry {
        override fun loadImage(imageView: ImageView) {
            Glide.with(imageView)
                .load(imageUrl)
                .into(imageView)
        }
    }

    protected abstract val translationTablePrefix: String

    abstract val entryData: EntryData

    /**
     * Reading this forces entryData, which runs a subclass's lazy initializer and any side effects
     * in it, such as the news hash update.
     */
    val hasEntries get() = entryData.entries.isNotEmpty()

    /**
     * Screens are read as 1, 2, 3 and so on, stopping at the first index that lacks any of the
     * three keys. A gap therefore ends the list, and each access reads the table again.
     */
    protected val entries get(): List<TranslationEntry> {
        return mutableListOf<TranslationEntry>().apply {
            var screenIndex = 1

            while (true) {
                val currentScreenData = getDataForScreenIndex(screenIndex++) ?: break
                add(currentScreenData)
            }
        }
    }

    private fun getDataForScreenIndex(screenIndex: Int): TranslationEntry? = with(TranslationTable) {
        // Example: prefix "news", entity "Title" and index 2 give the key "newsTitle2".
        fun getScreenValue(entityName: String) = getString("$translationTablePrefix$entityName$screenIndex")
        val title = getScreenValue("Title")
        val description = getScreenValue("Description")
        val url = getScreenValue("ImageUrl")

        if (title == null || description == null || url == null) {
            return null
        }

        return TranslationEntry(title, description, url)
    }
}
