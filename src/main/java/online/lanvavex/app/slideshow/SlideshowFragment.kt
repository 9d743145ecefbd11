/*
 * Displays one slideshow entry. The activity creates it through newInstance with the entry stored
 * in its arguments, and onCreate reads the entry back. onViewCreated loads the image, fills in the
 * title and description, and loads the bottom background image. The framework restores arguments
 * when it recreates a fragment, so the entry is recovered the same way after recreation.
 */
package online.lanvavex.app.slideshow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide

import online.lanvavex.app.R

class SlideshowFragment : Fragment() {

    companion object {
        private const val KEY_ENTRY = "entry"

        /**
         * The entry goes through the arguments bundle because the framework recreates fragments
         * with the no-argument constructor and only restores the arguments.
         */
        fun newInstance(entry: SlideshowDataManager.Entry): SlideshowFragment {
            return SlideshowFragment().apply {
                arguments = Bundle().also {
                    it.putSerializable(KEY_ENTRY, entry)
                }
            }
        }
    }

    private lateinit var entry: SlideshowDataManager.Entry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without arguments, for example other than through
        // newInstance.
        entry = arguments!!.getSerializable(KEY_ENTRY) as SlideshowDataManager.Entry
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    )
        : View {
        return inflater.inflate(R.layout.fragment_slideshow, container, false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val imageView = requireView().findViewById<ImageView>(R.id.slideshowImage)
        entry.loadImage(imageView)

        requireView().findViewById<TextView>(R.id.slideshowText).text = entry.title
        requireView().findViewById<TextView>(R.id.slideshowDescription).text = entry.description

        // The background becomes visible only when showSlideshow is true; otherwise it keeps the
        // visibility set in the layout.
        if (resources.getBoolean(R.bool.showSlideshow)) {
            requireView().findViewById<ImageView>(R.id.slideshowBottomBackground)
                .visibility = View.VISIBLE
        }

        // The bottom drawable is loaded whether or not the background was made visible.
        Glide.with(this)
            .load(R.drawable.anytime_onboarding_bottom)
            .into(requireView().findViewById<ImageView>(R.id.slideshowBottomBackground))
    }
}
