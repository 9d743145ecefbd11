package online.lanvavex.app.presentation.activity

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

/**
 * Touch listener for the 3DS WebView that scrolls the page down after a tap on an input field.
 */
internal class WebViewPageDownListener(
    private val webView: WebView
) : View.OnTouchListener {

    // After a tap on a text field, scroll the page down in three delayed steps
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        val hr = webView.hitTestResult
        when {
            // Only the up event of a touch is checked, so a tap over a field posts three scrolls.
            event?.actionMasked == MotionEvent.ACTION_UP && hr.type == EDIT_TEXT_TYPE -> {
                // pageDown(true) jumps to the page bottom, at 0.5 s, 1 s and 1.5 s after the
                // touch. Handler() binds to the calling thread's looper.
                Handler().postDelayed({ webView.pageDown(true) }, 500)
                Handler().postDelayed({ webView.pageDown(true) }, 1000)
                Handler().postDelayed({ webView.pageDown(true) }, 1500)
            }
        }
        // Returning false leaves the touch to the WebView, so focusing the field still works.
        return false
    }

    companion object {
        /**
         * Same value as WebView.HitTestResult.EDIT_TEXT_TYPE.
         */
        private const val EDIT_TEXT_TYPE = 9
    }
}
