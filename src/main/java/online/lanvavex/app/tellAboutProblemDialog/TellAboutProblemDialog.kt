/*
 * Shows a full-screen dialog that builds a car-condition report. Switches write flags into the
 * shared carCondition, a comment sub-dialog fills its comment, and camera results add photo Uris
 * to images, which a RecyclerView displays. Resource booleans decide which switches are shown.
 * Every Rx subscription goes into one CompositeDisposable that is cleared in onDestroyView. Send
 * passes carCondition and images to the listener set through setOnSendButtonPressed and then
 * dismisses; cancel only dismisses.
 */
package online.lanvavex.app.tellAboutProblemDialog

import android.app.Activity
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

import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxCompoundButton

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.plusAssign

import online.lanvavex.app.Activities.LanvaVexMvpAppCompatDialogFragment
import online.lanvavex.app.DataModels.CarCondition
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.R
import online.lanvavex.app.carRejection.PhotoRecyclerViewAdapter
import online.lanvavex.app.carRejection.RejectDialogComment
import online.lanvavex.app.presentation.activity.chatRegistration.RegistrationCameraActivity
import online.lanvavex.app.presentation.di.Injector

import rx_activity_result2.RxActivityResult

class TellAboutProblemDialog : LanvaVexMvpAppCompatDialogFragment() {
    companion object {
        fun newInstance(): TellAboutProblemDialog {
            return TellAboutProblemDialog()
        }
    }

    /**
     * Optional callback; if it was never set, send only dismisses the dialog.
     */
    private var onSendButtonPressedListener: ((CarCondition, List<Uri>) -> Unit)? = null
    /**
     * The one list behind the photo adapter, since the provider returns it directly, so every
     * change to it must be followed by an adapter notify and updateImages.
     */
    val images = mutableListOf<Uri>()

    private val compositeDisposable = CompositeDisposable()
    val carCondition = CarCondition()

    /**
     * Resolved on the first takePicture call; the !! throws if no branding info is cached by then.
     */
    private val brandingInfo: BrandingInfo by lazy {
        Injector.getInstance().provideConfigComponent().brandingDataRepository.cachedBrandingInfo!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Hiding a switch does not stop the subscription made for it below; checkedChanges emits
        // the current state on subscribe, so the matching field still takes the switch's initial
        // value.
        if (!requireContext().resources.getBoolean(R.bool.inspect_dialog_show_documents))
            requireView().findViewById<Switch>(R.id.rejectCarDocuments).visibility = View.GONE
        if (!requireContext().resources.getBoolean(R.bool.inspect_dialog_show_smoked))
            requireView().findViewById<Switch>(R.id.rejectCarSmoke).visibility = View.GONE
        if (!requireContext().resources.getBoolean(R.bool.inspect_dialog_show_glass))
            requireView().findViewById<Switch>(R.id.rejectCarGlass).visibility = View.GONE
        if (!requireContext().resources.getBoolean(R.bool.inspect_reject_car_dirty))
            requireView().findViewById<Switch>(R.id.rejectCarDirty).visibility = View.GONE

        val imageList = requireView().findViewById<RecyclerView>(R.id.rejectCarImages)

        imageList.adapter =
                PhotoRecyclerViewAdapter(object : PhotoRecyclerViewAdapter.PhotoProvider {
                    override fun getPhotos(): List<Uri> {
                        return images
                    }

                    // The list is shrunk first, then visibility is updated (hidden once the last
                    // photo goes), then the adapter is told which row left.
                    override fun remove(position: Int) {
                        images.removeAt(position)
                        updateImages()
                        requireView().findViewById<RecyclerView>(R.id.rejectCarImages)
                                .adapter
                                ?.notifyItemRemoved(position)
                    }
                })


        requireView().findViewById<ImageView>(R.id.rejectCarAddImage).let {
            RxView.clicks(it).map { Unit }.subscribe {
                takePicture()
            }.addTo(compositeDisposable)
        }

        requireView().findViewById<Switch>(R.id.rejectCarSmoke).let {
            RxCompoundButton.checkedChanges(it).subscribe {
                carCondition.isSmoked = it
            }.addTo(compositeDisposable)
        }

        requireView().findViewById<Switch>(R.id.rejectCarDirty).let {
            RxCompoundButton.checkedChanges(it).subscribe {
                carCondition.carIsDirty = it
            }.addTo(compositeDisposable)
        }

        requireView().findViewById<Switch>(R.id.rejectCarDocuments).let {
            RxCompoundButton.checkedChanges(it).subscribe {
                carCondition.noDocuments = it
            }.addTo(compositeDisposable)
        }

        requireView().findViewById<Switch>(R.id.rejectCarCritical).let {
            RxCompoundButton.checkedChanges(it).subscribe {
                carCondition.isCritical = it
            }.addTo(compositeDisposable)
        }

        // This runs after the visibility checks above, so when the flag is true it shows the glass
        // switch again even if inspect_dialog_show_glass hid it; tireIsFlat and brokenWindow are
        // only bound inside this branch.
        if (resources.getBoolean(R.bool.show_glass_tire)) {
            requireView().findViewById<Switch>(R.id.rejectCarTire).let {
                it.visibility = View.VISIBLE
                compositeDisposable += RxCompoundButton.checkedChanges(it).subscribe {
                    carCondition.tireIsFlat = it
                }
            }
            requireView().findViewById<Switch>(R.id.rejectCarGlass).let {
                it.visibility = View.VISIBLE
                compositeDisposable += RxCompoundButton.checkedChanges(it).subscribe {
                    carCondition.brokenWindow = it
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.rejectCarAddComment).let {
            RxView.clicks(it).map { Unit }
                    .subscribe {

                        // Each click makes a new comment dialog seeded with the current comment;
                        // its delegate writes the edit back and shows it in rejectCarComment.
                        RejectDialogComment().apply {
                            text = carCondition.comment
                            mDelegate = object : RejectDialogComment.RejectDialogCommentDelegate {
                                override fun setTextComment(comment: String) {
                                    carCondition.comment = comment
                                    this@TellAboutProblemDialog.requireView().findViewById<TextView>(R.id.rejectCarComment).let {
                                        it.visibility = View.VISIBLE
                                        it.text = comment
                                    }
                                }

                            }
                        }.show(requireFragmentManager(), "")
                    }
                    .addTo(compositeDisposable)
        }

        requireView().findViewById<Button>(R.id.rejectCarSendButton).let {
            RxView.clicks(it).map { Unit }
                    .subscribe {
                        // The listener gets the live images list itself, not a snapshot.
                        onSendButtonPressedListener?.invoke(carCondition, images)
                        dismiss()
                    }
                    .addTo(compositeDisposable)
        }

        requireView().findViewById<Button>(R.id.buttonCancel).let {
            RxView.clicks(it).map { Unit }
                    .subscribe {
                        dismiss()
                    }.addTo(compositeDisposable)
        }

        // The shadow is shown only while the scroll content is taller than the scroll view
        val scrollView = requireView().findViewById<ScrollView>(R.id.rejectCarScroll)
        // Runs on every layout pass, so the shadow follows content changes; for example, a child
        // 1200 px tall in an 800 px scroll view shows it, and a 600 px child hides it.
        compositeDisposable += RxView.globalLayouts(scrollView).map { Unit }.subscribe {
            val child = scrollView.getChildAt(0)
            val isScrollable = child.height > scrollView.height
            requireView().findViewById<ImageView>(R.id.rejectCarShadow).visibility =
                    if (isScrollable) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_tell_about_problem, container, false)
    }

    private fun takePicture() {
        // Photos still allowed; for example, a limit of 5 with 3 photos already taken lets the
        // camera take 2.
        val maxPhotos = brandingInfo.settings.maxPhotosCountOnInspect - images.size

        // With no slots left, the camera is not opened at all.
        if (maxPhotos == 0) return

        compositeDisposable += RxActivityResult.on(this)
                .startIntent(RegistrationCameraActivity.newDamageIntent(maxPhotos))
                .filter { result -> result.resultCode() == Activity.RESULT_OK }
                .subscribe({ result ->
                    val r = result.data().getParcelableExtra<RegistrationCameraActivity.DamageResult>("result")!!
                    // The update goes through the fragment instance RxActivityResult delivers the
                    // result to, rather than this, so it reaches the live view.
                    val dialog = result.targetUI()
                    dialog.images.addAll(r.uris)
                    // The new rows start where the old list ended; for example, 2 existing plus 3
                    // new gives size 5, so the range is inserted at 2 with count 3.
                    dialog.updateImages()
                    (dialog.requireView().findViewById<RecyclerView>(R.id.rejectCarImages).adapter!!)
                            .notifyItemRangeInserted(dialog.images.size - r.uris.size, r.uris.size)
                }, {
                    // Errors are only logged; cancelled camera results were filtered out above and
                    // never reach either handler.
                    it.printStackTrace()
                    Log.e("CAMERA", it.message ?: it.toString())
                })
    }

    fun setOnSendButtonPressed(listener: (CarCondition, List<Uri>) -> Unit) {
        onSendButtonPressedListener = listener
    }

    override fun onStart() {
        super.onStart()
        // The dialog window is only available after super.onStart, so the full-screen layout is
        // set here rather than in onCreateView.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Looks the list up as a ViewGroup just to toggle visibility; it needs an existing view, so it
     * must not run before onViewCreated or after the view is destroyed.
     */
    fun updateImages() {
        requireView().findViewById<ViewGroup>(R.id.rejectCarImages).visibility =
                if (images.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onDestroyView() {
        // clear, unlike dispose, keeps the container usable, so subscriptions added in a later
        // onViewCreated on the same fragment still work.
        compositeDisposable.clear()
        super.onDestroyView()
    }
}
