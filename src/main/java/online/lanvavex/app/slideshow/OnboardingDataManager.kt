/*
 * Supplies onboarding slideshow entries read from "onboarding" translation keys, always with the
 * logo flag off, and also defines an entry kind backed by app resources instead of translation
 * text.
 */
package online.lanvavex.app.slideshow

import android.widget.ImageView

import androidx.annotation.StringRes

import com.bumptech.glide.Glide

import online.lanvavex.app.LanvaVexApplication

object OnboardingDataManager : SlideshowDataManager() {
    /**
     * Title and description are resolved from string resources when the entry is constructed, so
     * they keep the text of the locale active then; the image comes from a drawable id.
     */
    class ResourceEntry(
        private val drawableId: Int,
        @StringRes titleResId: Int,
        @StringRes descriptionResId: Int
    ) : Entry {

        override val title: String = getString(titleResId)

        override val description: String = getString(descriptionResId)

        private fun getString(@StringRes id: Int): String =
            LanvaVexApplication.instance
                .resources
                .getString(id)

        override fun loadImage(imageView: ImageView) {
            Glide.with(imageView)
                .load(drawableId)
                .into(imageView)
        }
    }

    override val translationTablePrefix: String
        get() = "onboarding"

    /**
     * Lazy, so the translation table is read once per process and later changes are not picked up.
     */
    override val entryData by lazy {
        EntryData(false, entries)
    }
}
