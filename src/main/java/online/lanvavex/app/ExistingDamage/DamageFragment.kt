/*
 * Shows one damage photo as a page of the existing-damage pager. newInstance puts the GalleryImage
 * into the arguments bundle. onCreateView then builds a plain ImageView, fits the picture into it
 * and loads the image's url with Glide.
 */
package online.lanvavex.app.ExistingDamage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import online.lanvavex.app.DataModels.GalleryImage
import online.lanvavex.app.R

/**
 * One photo of the damage the server already knows about.
 */
class DamageFragment : Fragment(), ExistingDamageChild {
    override val title: Int
        get() = R.string.car_report_gallery_page_title

    companion object {
        private const val GALLERY_IMAGE_KEY = "galleryImage"

        /**
         * The image travels in the arguments rather than a constructor, so the fragment still has
         * it when the system recreates it.
         */
        fun newInstance(galleryImage: GalleryImage): DamageFragment = DamageFragment().apply {
            arguments = Bundle().apply { putParcelable(GALLERY_IMAGE_KEY, galleryImage) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(requireContext()).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            // With no image in the arguments, the page stays blank instead of failing.
            requireArguments().getParcelable<GalleryImage>(GALLERY_IMAGE_KEY)?.let {
                Glide.with(this).load(it.url).into(this)
            }
        }
}
