/*
 * A dialog where the user records car problems through switches, a free-text comment and photos,
 * gathering them into one CarCondition and a list of image Uris. onAttach binds the host activity
 * as both listeners, and onViewCreated wires every view event through RxBinding into one
 * CompositeDisposable that onDestroyView clears. Photos come back from a camera activity through
 * RxActivityResult; each batch is appended to the shared list, and the RecyclerView is told which
 * range was inserted. The collected problems reach the host either through save() or through the
 * operator button, which either starts the rent or offers to dial the company phone, depending on
 * a resource flag.
 */
package online.lanvavex.app.carRejection

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.view.globalLayouts
import com.jakewharton.rxbinding2.widget.checkedChanges

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import online.lanvavex.app.Activities.LanvaVexMvpAppCompatDialogFragment
import online.lanvavex.app.Activities.MapActivity
import online.lanvavex.app.DataModels.CarCondition
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.ExistingDamage.ExistingDamageChild
import online.lanvavex.app.R
import online.lanvavex.app.presentation.activity.CarReportDialogFragment
import online.lanvavex.app.presentation.activity.chatRegistration.RegistrationCameraActivity
import online.lanvavex.app.presentation.di.Injector

import rx_activity_result2.RxActivityResult

class RejectCarDialog : LanvaVexMvpAppCompatDialogFragment(), RejectCarView, ExistingDamageChild {

    /**
     * Assigned in onAttach, so save() and the operator button rely on the fragment being attached
     * first.
     */
    private lateinit var mListenerReject: CarReportDialogFragment.CarReportInteractionListener
    /**
     * Nulled in onDestroyView, so the safe call in the operator handler skips startRent once the
     * view is gone.
     */
    private var startRentListener: OnStartRentListener? = null

    override val title: Int get() {return R.string.do_you_want_to_tell_us_more}

    /**
     * This instance lives as long as the fragment, not the view. Each switch subscription
     * overwrites its field with the switch's current state, because checkedChanges emits that
     * state on subscribe.
     */
    private val carCondition = CarCondition()
    private val viewCreatedDisposable = CompositeDisposable()

    /**
     * The adapter's PhotoProvider returns this same list, so every add or remove must be followed
     * by the matching notify call.
     */
    private val images = mutableListOf<Uri>()

    /**
     * Read lazily on the first takePicture call; the !! throws if no branding info has been cached
     * by then.
     */
    private val brandingInfo: BrandingInfo by lazy {
        Injector.getInstance().provideConfigComponent().brandingDataRepository.cachedBrandingInfo!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.dialog_reject_car, container, false)!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // The documents switch and the operator button are hidden together by the same flag.
        if (!requireContext().resources.getBoolean(R.bool.inspect_dialog_show_documents))
        {
            requireView().findViewById<Switch>(R.id.rejectCarDocuments).visibility = View.GONE
            requireView().findViewById<Button>(R.id.rejectCarOperator).visibility = View.GONE
        }

        if (!requireContext().resources.getBoolean(R.bool.inspect_dialog_show_smoked))
        {
            requireView().findViewById<Switch>(R.id.rejectCarSmoke).visibility = View.GONE
        }

        requireView().findViewById<ImageView>(R.id.rejectCarAddImage).clicks().subscribe { takePicture() } .addTo(viewCreatedDisposable)

        requireView().findViewById<RecyclerView>(R.id.rejectCarImages).adapter = PhotoRecyclerViewAdapter(object : PhotoRecyclerViewAdapter.PhotoProvider{
            override fun getPhotos(): List<Uri> {
                return images
            }

            // The item is removed from the list first, then the RecyclerView is hidden if the list
            // is now empty, and only then is the adapter notified of the removed position.
            override fun remove(index: Int) {
                images.removeAt(index)
                updateImages()
                requireView().findViewById<RecyclerView>(R.id.rejectCarImages).adapter!!.notifyItemRemoved(index)
            }
        })

        requireView().findViewById<Switch>(R.id.rejectCarSmoke).checkedChanges().subscribe { checked -> carCondition.isSmoked = checked } .addTo(viewCreatedDisposable)
        requireView().findViewById<Switch>(R.id.rejectCarDirty).checkedChanges().subscribe { checked -> carCondition.carIsDirty = checked } .addTo(viewCreatedDisposable)
        requireView().findViewById<Switch>(R.id.rejectCarDocuments).checkedChanges().subscribe { checked -> carCondition.noDocuments = checked } .addTo(viewCreatedDisposable)
        requireView().findViewById<Switch>(R.id.rejectCarCritical).checkedChanges().subscribe { checked -> carCondition.isCritical = checked } .addTo(viewCreatedDisposable)

        // Without this flag the tire and glass switches are never subscribed, so tireIsFlat and
        // brokenWindow keep their CarCondition defaults.
        if (resources.getBoolean(R.bool.show_glass_tire)) {
            requireView().findViewById<Switch>(R.id.rejectCarTire).apply {
                visibility = View.VISIBLE
                checkedChanges().subscribe { checked -> carCondition.tireIsFlat = checked }
                        .addTo(viewCreatedDisposable)
            }
            requireView().findViewById<Switch>(R.id.rejectCarGlass).apply {
                visibility = View.VISIBLE
                checkedChanges().subscribe { checked -> carCondition.brokenWindow = checked }
                        .addTo(viewCreatedDisposable)
            }
        }

        requireView().findViewById<ImageView>(R.id.rejectCarAddComment).clicks().subscribe {
            val commentDialog = RejectDialogComment()
            // The comment dialog opens pre-filled with the stored comment, and its delegate writes
            // the edited text back and reveals the comment label.
            commentDialog.text = carCondition.comment
            commentDialog.mDelegate = object : RejectDialogComment.RejectDialogCommentDelegate{
                override fun setTextComment(comment: String) {
                    carCondition.comment = comment
                    requireView().findViewById<TextView>(R.id.rejectCarComment).apply {
                        visibility = View.VISIBLE
                        text = comment
                    }
                }
            }
            commentDialog.show(requireFragmentManager(), "")

        } .addTo(viewCreatedDisposable)

        if (resources.getBoolean(R.bool.is_any_time))
            (requireView().findViewById<Button>(R.id.rejectCarOperator)).text =
                    resources.getString(R.string.start_rent_in_reject_dialog)

        // When is_any_time is set, the problems are handed over, the rent is started and the
        // dialog closes; otherwise only a support-call prompt is shown and nothing is saved.
        requireView().findViewById<Button>(R.id.rejectCarOperator).clicks().subscribe {
            if (resources.getBoolean(R.bool.is_any_time)) {
                mListenerReject.setCarProblems(carCondition, images)
                startRentListener?.startRent()
                this.dismiss()
            } else {
                val dialog = AlertDialog.Builder(requireContext())
                dialog.setTitle(R.string.support_dialog)
                dialog.setMessage(R.string.support_dialog_text)


                dialog.setNegativeButton(R.string.no) { _, _ -> }
                dialog.setPositiveButton(R.string.yes) { _, _ ->
                    val number = "tel:" + (requireActivity() as MapActivity).mBrandingInfo?.company?.phoneNumber
                    val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse(number))
                    try {
                        startActivity(callIntent)
                    } catch (e: ActivityNotFoundException) {
                        Log.e("lanvavex", "No app to handle phone call")
                    }
                }

                dialog.show()
            }

        } .addTo(viewCreatedDisposable)


        // Show the shadow only while the content is taller than the scroll view
        requireView().findViewById<ScrollView>(R.id.rejectCarScroll).globalLayouts().subscribe {
            val scrollView = requireView().findViewById<ScrollView>(R.id.rejectCarScroll)
            // The content is compared with the viewport: a 900-pixel child inside a 600-pixel
            // scroll view counts as scrollable.
            val scrollable =  scrollView.getChildAt(0).height > scrollView.height
            requireView().findViewById<ImageView>(R.id.rejectCarShadow).visibility =
                    if (scrollable) View.VISIBLE else View.GONE
        } .addTo(viewCreatedDisposable)

    }


    /**
     * Hides the photo strip whenever the list is empty, so the list must be updated before this is
     * called.
     */
    private fun updateImages() {
        requireView().findViewById<RecyclerView>(R.id.rejectCarImages).visibility =
                if (images.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Hands over the current condition and the live image list; it needs onAttach to have run, or
     * the lateinit listener throws.
     */
    fun save() {
        mListenerReject.setCarProblems(carCondition, images)
    }

    @SuppressLint("CheckResult")
    private fun takePicture() {
        val maxPhotosCount = brandingInfo.settings.maxPhotosCountOnInspect

        // The camera is asked only for the photos still allowed: with a maximum of 5 and 2 taken,
        // it receives 3. At exactly zero nothing is launched.
        val remainingPhotoCount = maxPhotosCount - images.size
        if (remainingPhotoCount == 0) return

        // Only RESULT_OK results pass the filter, so a cancelled capture changes nothing.
        // targetUI() supplies the fragment instance that is alive when the result arrives, which
        // is why the code below uses dialog instead of this.
        RxActivityResult.on(this).startIntent(RegistrationCameraActivity.newDamageIntent(remainingPhotoCount)).filter { it.resultCode() == Activity.RESULT_OK }.subscribe { result ->
            val damageResult = result.data().getParcelableExtra<RegistrationCameraActivity.DamageResult>("result")!!

            val dialog = result.targetUI()

            // The insert position is computed after the add: with 2 existing and 3 new photos, the
            // size is 5 and the inserted range starts at 2 with a count of 3.
            dialog.images.addAll(damageResult.uris)
            dialog.updateImages()
            dialog.requireView().findViewById<RecyclerView>(R.id.rejectCarImages).adapter!!
                    .notifyItemRangeInserted(dialog.images.size - damageResult.uris.size, damageResult.uris.size)
        }
    }

    override fun onAttach(context: Context)
    {
        super.onAttach(context)
        // The host must implement both interfaces; otherwise attachment fails with a
        // RuntimeException.
        if (context !is CarReportDialogFragment.CarReportInteractionListener)
            throw RuntimeException("Parent activity must implement CarReportInteractionListener")

        mListenerReject = activity as CarReportDialogFragment.CarReportInteractionListener

        if (context !is OnStartRentListener)
            throw RuntimeException("Parent activity must implement OnStartRentListener")

        startRentListener = activity as OnStartRentListener
    }


    override fun onDestroyView() {
        // clear() disposes the view subscriptions but leaves the composite usable, so a later
        // onViewCreated can add to it again.
        viewCreatedDisposable.clear()
        startRentListener = null
        super.onDestroyView()
    }

    /**
     * Implemented by the host activity and called when the operator button starts the rent.
     */
    interface OnStartRentListener{
        fun startRent()
    }

    companion object {
        /**
         * Plain factory with no arguments; all state starts empty and is filled from the view.
         */
        fun newInstance(): RejectCarDialog = RejectCarDialog()
    }
}
