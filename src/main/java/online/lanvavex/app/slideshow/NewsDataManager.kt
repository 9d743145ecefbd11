/*
 * Builds news slideshow entries from "news" translation keys, returning them only when the hash of
 * their image URL list differs from Preferences.newsUrlsHash, then storing that hash; otherwise
 * the list is empty.
 */
package online.lanvavex.app.slideshow

import online.lanvavex.app.Preferences

object NewsDataManager : SlideshowDataManager() {
    override val translationTablePrefix: String
        get() = "news"

    override val entryData: EntryData by lazy {
        val newsEntries = entries
        val urls = newsEntries.map { it.imageUrl }
        val urlsHash = urls.hashCode()
        val shouldShow = urlsHash != Preferences.newsUrlsHash

        if (shouldShow) {
            Preferences.newsUrlsHash = urlsHash
            EntryData(false, newsEntries)
        } else {
            EntryData(false, listOf())
        }
    }
}
