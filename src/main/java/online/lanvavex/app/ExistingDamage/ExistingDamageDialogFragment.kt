/*
 * Shows a full-screen dialog whose swipeable pager walks the user through photos of existing
 * damage, then a car-rejection page, and, when a resource flag allows it, a rate-selection page.
 * The gallery images come in through the fragment arguments and are read in onCreate. They set
 * both how many pages there are and what each page shows. While the view exists, the dialog
 * follows the host MapActivity's inspect stream to show a timer or cost, and follows page changes
 * to update the title and the Next button. All of these subscriptions go into one
 * CompositeDisposable that is cleared in onDestroyView.
 */
package online.lanvavex.app.ExistingDamage

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding2.internal.AnyToUnit
import com.jakewharton.rxbinding2.support.v4.view.RxViewPager
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.plusAssign

import online.lanvavex.app.Activities.LanvaVexAppCompatDialogFragment
import online.lanvavex.app.Activities.MapActivity
import online.lanvavex.app.DataModels.GalleryImage
import online.lanvavex.app.R
import online.lanvavex.app.RateSelector.RateSelectDialogFragment
import online.lanvavex.app.TranslationTable
import online.lanvavex.app.carRejection.RejectCarDialog
import online.lanvavex.app.data.ObjectInspect

class ExistingDamageDialogFragment : LanvaVexAppCompatDialogFragment() {

    companion object {

        fun dismiss() {

            this.dismiss()
        }

        private const val GALLERY_IMAGES_KEY = "galleryImages"

        const val TAG = "existingDamageDialogFragment"

        fun newInstance(galleryImages: List<GalleryImage>): ExistingDamageDialogFragment {

            val fragment = ExistingDamageDialogFragment()
            val arguments = Bundle()
            // The list is copied into an ArrayList because the Bundle only stores parcelable lists
            // of that type, so each GalleryImage must be Parcelable.
            arguments.putParcelableArrayList(GALLERY_IMAGES_KEY, ArrayList(galleryImages))
            fragment.arguments = arguments
            return fragment
        }
    }

    // region Delegated fields

    private val mapActivity get() = requireActivity() as MapActivity

    /**
     * Built once and reused, so the pager page and the Cancel button's save() act on the same
     * rejection page.
     */
    private val rejectCarDialog by lazy { RejectCarDialog() }

    // endregion

    // region Fields

    /**
     * The images displayed on the gallery.
     */
    private lateinit var galleryImages: List<GalleryImage>

    /**
     * Subscriptions bound to the created view, cleared in [onDestroyView].
     */
    private val viewCreatedDisposable = CompositeDisposable()

    // endregion

    // region Fragment implementation

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Both non-null assertions throw if the fragment was created without newInstance.
        galleryImages = arguments!!.getParcelableArrayList<GalleryImage>(GALLERY_IMAGES_KEY)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        return inflater.inflate(R.layout.dialog_existing_damage, container, false)
    }

    // endregion

    // region AppCompatDialogFragment

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {

            window!!.run {

                // Window features must be requested before content is set, which is why this runs
                // while the dialog is being built.
                requestFeature(Window.FEATURE_NO_TITLE)
                setLayout(MATCH_PARENT, MATCH_PARENT)
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }

    // endregion

    override fun onStart() {
        super.onStart()

        // Applies the full-screen size again once the dialog is started and its content exists.
        dialog!!.run { this.window!!.setLayout(MATCH_PARENT, MATCH_PARENT) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // This is the index of the rate-selection page. With 3 images, pages 0 to 2 show damage,
        // page 3 is the rejection page and page 4 is this one.
        val lastPosition = galleryImages.size + 1
        val timerDisposable =
            mapActivity.subject.subscribe(
                object : io.reactivex.functions.Consumer<ObjectInspect> {

                    override fun accept(inspect: ObjectInspect) {

                        // Inspect type 0 shows the running timer; any other type shows the total
                        // cost.
                        requireView().findViewById<TextView>(R.id.existingDamageTimer).text =
                            if (inspect.type == 0) inspect.timer else inspect.totalCost
                    }
                },
            )
        timerDisposable.addTo(viewCreatedDisposable)

        // Without the rate page, the bottom group is hidden and a standalone Cancel button is
        // shown. When is_any_time is set, its label becomes the upper-cased cancel_book text.
        if (!resources.getBoolean(R.bool.use_rate_select_dialog_fragment)) {

            val mLayout: RelativeLayout = requireView().findViewById<RelativeLayout>(R.id.bottomGroup)
            mLayout.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.buttonCancel).visibility = View.VISIBLE
            if (resources.getBoolean(R.bool.is_any_time)) {
                requireView().findViewById<TextView>(R.id.buttonCancel).setText(resources.getString(R.string.cancel_book).toUpperCase())
            }
        }
        requireView().findViewById<TextView>(R.id.buttonCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val activity: MapActivity = mapActivity
                // The rejection data is saved before the presenter finishes the rent, and only
                // then is the dialog closed.
                rejectCarDialog.save()
                activity.mapPresenter.onFinishRentButtonClick()
                this@ExistingDamageDialogFragment.dismiss()
            }
        })
        
        val adapter =
            object : FragmentStatePagerAdapter(childFragmentManager) {

                override fun getCount(): Int {

                    return with(requireView().findViewById<ViewPager>(R.id.existingDamagePager)) {

                        // One page for each image plus the rejection page, and one more for the
                        // rate page when the flag is set. With 3 images that gives 5 or 4 pages.
                        if (resources.getBoolean(R.bool.use_rate_select_dialog_fragment)) {

                            galleryImages.size + 2
                        }
                        else {
                            galleryImages.size + 1
                        }
                    }
                }

                // Each page fills 95% of the width so the next page shows at the edge.
                // clipToPadding = false below lets pages draw into the padding.
                override fun getPageWidth(position: Int) = .95f

                override fun getItem(position: Int): Fragment {

                    val mapActivity = mapActivity

                    // The rejection page is checked first at position size. Any remaining position
                    // below size maps directly to an image index.
                    return if (position == galleryImages.size) {

                        rejectCarDialog
                    }
                    else if (position == lastPosition) {

                        RateSelectDialogFragment.newInstance(true).apply {

                            hideTitle()

                            delegate = (object : RateSelectDialogFragment.RateSelectCallback {

                                // Finishing the booking stops the activity's timer before the
                                // presenter finishes the rent.
                                override fun onFinisBook() {

                                    mapActivity.stopTimer()
                                    mapActivity.mapPresenter.onFinishRentButtonClick()
                                }

                                // Closing the rate page restarts the inspection with the same
                                // images, the same as onCancel.
                                override fun onCLoseRate() {

                                    mapActivity.initInspectCondition(galleryImages)
                                    mapActivity.mapActivityKt.startInspectionTimer()
                                }
                            })
                        }
                    }
                    else {

                        DamageFragment.newInstance(galleryImages[position])
                    }
                }
            }

        with(requireView().findViewById<ViewPager>(R.id.existingDamagePager)) {

            this.adapter = adapter
            clipToPadding = false
            viewCreatedDisposable +=
                RxViewPager.pageSelections(this).subscribe(
                    object : io.reactivex.functions.Consumer<Int?> {

                        override fun accept(integer: Int?) {

                            if (integer != null) {
                                // Reaching the rate page saves the rejection data shown just
                                // before it.
                                if (integer == lastPosition) {
                                    rejectCarDialog.save()
                                }
                            }
                            // The title is read by asking the adapter for the page's fragment and
                            // casting it to ExistingDamageChild, so every page type must implement
                            // it. For damage pages, this call builds a new DamageFragment each
                            // time.
                            requireView().findViewById<TextView>(R.id.existingDamageTitle).text =
                                TranslationTable.getString(
                                    (adapter.getItem(integer!!) as ExistingDamageChild).title,
                                )

                            // Next is hidden only on the rate page; on every other page it stays
                            // visible.
                            requireView().findViewById<TextView>(R.id.existingDamageNext).visibility =
                                if (integer == lastPosition) View.GONE else View.VISIBLE
                        }
                    },
                )
        }

        // The tabs take their entries from the pager adapter, one tab for each page.
        requireView().findViewById<TabLayout>(R.id.existingDamageTabs).setupWithViewPager(requireView().findViewById<ViewPager>(
            R.id.existingDamagePager))

        RxView.clicks(requireView().findViewById<TextView>(R.id.existingDamageNext)).map(AnyToUnit).subscribe { _ ->

            val pager = requireView().findViewById<ViewPager>(R.id.existingDamagePager)
            // The pager keeps the new index within its page count, so pressing Next on the final
            // page does not add a page.
            pager.currentItem = pager.currentItem + 1
        }.addTo(viewCreatedDisposable)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Closing the dialog by back press or an outside touch restarts the inspection on the
        // activity instead of finishing the rent.
        mapActivity.initInspectCondition(galleryImages)
        mapActivity.mapActivityKt.startInspectionTimer()
    }

    override fun onDestroyView() {
        // clear() rather than dispose() keeps the container usable, so the subscriptions can be
        // added again if the view is recreated.
        viewCreatedDisposable.clear()
        super.onDestroyView()
    }
}
