/*
 * Shows a dialog that lets the user start inspecting the selected car and tells them how many free
 * minutes they have. It has to be opened through show(), which hands in the handler and session
 * repository that onViewCreated reads. When the user data asks for a selfie, the open button
 * launches the selfie camera and uploads the photo for the selected car, then proceeds only if the
 * upload succeeds. Without a selfie it proceeds straight away. Proceeding dismisses the dialog and
 * then calls onAccept on the handler.
 */
package online.lanvavex.app.InspectCar

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import io.reactivex.BackpressureStrategy

import online.lanvavex.app.Activities.LanvaVexDialogFragment
import online.lanvavex.app.Activities.MapActivity
import online.lanvavex.app.R
import online.lanvavex.app.data.net.BackendServiceKt.Result
import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.presentation.activity.chatRegistration.RegistrationCameraActivity
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.utils.KotlinUtils
import online.lanvavex.app.utils.loggedClicks
import online.lanvavex.app.utils.toast

import rx_activity_result2.RxActivityResult

class InspectCarFragment : LanvaVexDialogFragment() {
    /**
     * Only show() assigns these; an instance recreated without them dismisses itself.
     */
    private lateinit var sessionRepository: SessionRepository
    private lateinit var delegate: InspectCarHandler

    /**
     * Resolved on first use, which only happens inside the selfie upload.
     */
    private val backendService: RestApi by lazy {
        Injector.getInstance().provideConfigComponent().backendService
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.inspect_car, 
        container, false)
        KotlinUtils.clearBackground(this)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!::sessionRepository.isInitialized || !::delegate.isInitialized) {
            dismiss()
            return
        }
        val selfie = sessionRepository.userData!!.askForSelfie
        val tx = requireView().findViewById<TextView>(R.id.subtitle)
        // The format string receives the bold tags around whole minutes, so freeInspectSeconds of
        // 150 gives 2 because integer division drops the rest.
        val txt = String.format(
                getString(R.string.inspect_open_message),
                "<b>", sessionRepository.userData!!.freeInspectSeconds/60, "</b>")

        // Html.fromHtml turns the injected tags into bold text.
        tx.text = Html.fromHtml(txt)

        val message = requireView().findViewById<TextView>(R.id.inspectSelfieMessage)
        message.visibility = if (selfie) View.VISIBLE else View.GONE
        val open = requireView().findViewById<TextView>(R.id.inspectOpen)
        if (selfie) {
            open.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(requireContext(), R.drawable.camera_icon),
                    null, null, null)
            open.setText(R.string.takeSelfie)

            // Clicks are dropped while a camera round trip is running: flatMapSingle with at most
            // one concurrent source plus the DROP strategy keep only clicks that arrive while it
            // is idle.
            open.loggedClicks()
                    .toFlowable(BackpressureStrategy.DROP)
                    .flatMapSingle({
                        // Waits for the single result of the selfie camera; cancelled captures
                        // fall out at the RESULT_OK filter below.
                        RxActivityResult.on(this)
                                .startIntent(RegistrationCameraActivity.newSelfieIntent())
                                .firstOrError()
                            }, false, 1)
                    .filter { it.resultCode() == Activity.RESULT_OK }
                    .switchMapSingle { result ->
                        val resultUri = result.data().getParcelableExtra<Uri>("result")
                        // Takes the fragment instance returned with the result, so the rest of the
                        // chain works on that instance rather than on the captured this.
                        val self = result.targetUI()
                        with(self.requireActivity() as MapActivity) {
                            // Uploads the photo for the map's selected car and shows the
                            // activity's loading state until the call ends. The result is paired
                            // with the fragment. switchMapSingle drops a pending upload if a newer
                            // capture arrives.
                            this@InspectCarFragment.backendService.sendSelfie(Injector.getInstance().provideMapComponent().mapPresenter.selectedCar!!.id, resultUri)
                                    .doOnSubscribe { showLoading(true) }
                                    .doAfterTerminate { showLoading(false) }
                                    .map { Pair(self, it) }
                        }
                    }
                    .subscribe { (self, result) ->
                        when (result) {
                            is Result.Success -> {
                                // Only a successful upload lets the user proceed; an error is
                                // shown as a toast and the dialog stays open.
                                self.onOpen()
                            }
                            is Result.Error -> {
                                result.toast()
                            }
                        }
                    }
        } else {
            open.setOnClickListener { onOpen() }
        }

        requireView().findViewById<TextView>(R.id.inspectCancel).setOnClickListener { dismiss() }
    }

    /**
     * Removes the title bar so only the inflated layout shows.
     */
    open override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onResume() {
        super.onResume()
        val dialog = requireDialog()
        val window = dialog.window!!
        // Runs on each resume to stretch the window to full width while its height follows the
        // content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Dismisses first, then reports acceptance only if a handler was assigned.
     */
    private fun onOpen() {
        dismiss()
        if (::delegate.isInitialized) delegate.onAccept()
    }

    interface InspectCarHandler {
        fun onAccept()
    }

    companion object {
        @JvmStatic
        fun show(fragmentManager: FragmentManager, delegate: InspectCarHandler, sessionRepository: SessionRepository) {
            val fragment = InspectCarFragment()
            fragment.delegate = delegate
            fragment.sessionRepository = sessionRepository
            fragment.show(fragmentManager, "InspectCarFragment")
        }
    }
}
