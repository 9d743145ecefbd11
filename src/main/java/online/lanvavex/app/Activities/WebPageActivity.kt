/*
 * Full-screen WebView screen. newIntent stores the address in an extra, onCreate loads it with
 * JavaScript and DOM storage turned on, and the back button steps back through the page history
 * before it leaves the screen.
 */
package online.lanvavex.app.Activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import online.lanvavex.app.LanvaVexApplication

/**
 * Shows a web page full screen; used instead of the web dialog when R.bool.useWebPageActivity is
 * set.
 */
class WebPageActivity : BaseLanvavexActivity() {
    companion object {
        private const val KEY_URL = "url"

        /**
         * NEW_TASK is needed because the intent is started from the application context, which is
         * not an activity.
         */
        fun newIntent(url: String): Intent =
            Intent(LanvaVexApplication.getInstance(), WebPageActivity::class.java)
                .putExtra(KEY_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When shouldAbort returns true, onCreate returns before webView is assigned, which is why
        // onBackPressed checks isInitialized.
        if (shouldAbort()) return
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links open inside this screen.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra(KEY_URL) ?: "")
    }

    override fun onBackPressed() {
        // Back goes to the previous page while there is one; otherwise the screen closes as usual.
        if (::webView.isInitialized && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
