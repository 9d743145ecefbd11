/*
 * Scans a QR code with a ZXing camera view, or lets the user type the code, and finishes with
 * RESULT_OK and the code in the KEY_CODE extra. The scanner view is added to the scanner layout in
 * onCreate, and its camera runs between onResume and onPause. manualEnterMode decides whether
 * resume starts the camera. Switching to manual entry removes the view and stops the camera, and
 * back restores both before it would close the activity.
 */
package online.lanvavex.app.Activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import io.reactivex.rxkotlin.addTo
import me.dm7.barcodescanner.zxing.ZXingScannerView
import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.R
import online.lanvavex.app.utils.KotlinUtils
import online.lanvavex.app.utils.loggedClicks

// QR скан с возможностью ручного ввода кода
class QrActivity : BaseLanvavexActivity() {

    /**
     * True while the typed-entry layout is shown, and read by onResume and onBackPressed.
     */
    private var manualEnterMode = false
    /**
     * Built on first use in onCreate and reused when manual entry is undone, so the same view is
     * added back.
     */
    private val qrScanner by lazy {
        ZXingScannerView(this).apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    companion object {
        const val KEY_CODE = "code"

        /**
         * Built from the application context, so no activity is needed to create it, and callers
         * read the code from the KEY_CODE extra of the result.
         */
        fun newIntent(): Intent {
            return Intent(LanvaVexApplication.instance, QrActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr)

        findViewById<ImageView>(R.id.qrLight).loggedClicks().subscribe {
            // Each click toggles the flash of the scanner's camera.
            qrScanner.flash = !qrScanner.flash
        }.addTo(createDisposable)
        findViewById<ImageView>(R.id.qrClose).loggedClicks().subscribe {
            finish()
        }.addTo(createDisposable)
        findViewById<TextView>(R.id.qrManual).loggedClicks().subscribe {
            enterManuallyPressed()
        }.addTo(createDisposable)
        findViewById<EditText>(R.id.qrCodeEditText).setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    endActivityWithResult(Activity.RESULT_OK, findViewById<EditText>(R.id.qrCodeEditText).text.toString())
                    KotlinUtils.log("Manual entered code: " + findViewById<EditText>(R.id.qrCodeEditText).text)
                    true
                }
                else -> false
            }
        }

        // Index 0 puts the scanner beneath the layout's other children.
        findViewById<RelativeLayout>(R.id.qrScannerLayout).addView(qrScanner, 0)
    }

    private fun enterManuallyPressed() {
        manualEnterMode = true
        findViewById<RelativeLayout>(R.id.qrScannerLayout).removeView(qrScanner)
        findViewById<RelativeLayout>(R.id.qrScannerLayout).visibility = View.GONE
        qrScanner.stopCamera()
        findViewById<LinearLayout>(R.id.manualEnterLayout).visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // In manual mode, back returns to scanning instead of closing. The view goes back at index
        // 0, and the camera restarts here because onResume does not run.
        if (manualEnterMode) {
            manualEnterMode = false
            findViewById<RelativeLayout>(R.id.qrScannerLayout).addView(qrScanner, 0)
            qrScanner.startCamera()
            findViewById<RelativeLayout>(R.id.qrScannerLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.manualEnterLayout).visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // The camera is started on every resume unless manual entry is showing, and stopped in onPause.
        if (!manualEnterMode) qrScanner.startCamera()
        // The handler is set again on every resume, and each scan ends the activity with the
        // scanned text.
        qrScanner.setResultHandler {
            KotlinUtils.log("QR scanned code: " + it.text)
            endActivityWithResult(Activity.RESULT_OK, it.text)
        }
    }

    override fun onPause() {
        qrScanner.stopCamera()
        super.onPause()
    }

    /**
     * The result intent is set before finish, so the caller receives the code under KEY_CODE.
     */
    private fun endActivityWithResult(resultCode: Int, code: String) {
        val resultIntent = Intent()
        resultIntent.putExtra(KEY_CODE, code)
        setResult(resultCode, resultIntent)
        finish()
    }

}
