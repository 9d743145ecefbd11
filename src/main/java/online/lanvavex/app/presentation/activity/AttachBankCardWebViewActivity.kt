/*
 * Hosts a web page for attaching a bank card and reports the outcome to a listener held in the
 * companion object. onCreate reads the page address from the intent and wires the toolbar arrow,
 * done and cancel buttons to the listener and finish. It then adds a JavaScript-enabled web view
 * to a container. The web view client keeps all navigation inside the view, hides the progress bar
 * when a page finishes, and logs load errors to analytics. Both clients call onCancel when the
 * original page URL begins with the companion url while isCheckOne is set. Because the listener
 * and url are static, every instance shares them and they stay set after the activity finishes.
 */
package online.lanvavex.app.presentation.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import online.lanvavex.app.Activities.BaseLanvavexActivity
import online.lanvavex.app.Constants
import online.lanvavex.app.R
import online.lanvavex.app.data.AnalyticAggregator
import online.lanvavex.app.presentation.di.Injector

class AttachBankCardWebViewActivity : BaseLanvavexActivity() {

    companion object {
        /**
         * Intent key for the page address loaded into the web view.
         */
        const val EXTRA_PAYMENT_URI = "paymentUri"

        /**
         * The caller sets this before starting the activity, and it outlives each instance. Every
         * exit path calls onDone or onCancel on it when it is set.
         */
        var resultListener: ResultListener? = null

        /**
         * Prefix compared against the web view's original URL. For example, with "pay/back", the
         * original "pay/back?id=5" gives indexOf 0 and counts as a cancel, while "x/pay/back"
         * gives 2 and is ignored.
         */
        var url = ""
    }

    private var isAdded = false

    /**
     * Gates the prefix check in both clients. It starts as the negation of the isCheckOne extra
     * and is reset to true after a check, so passing true skips only the first check that runs.
     */
    var isCheckOne = true

    private val analyticsAggregator: AnalyticAggregator by lazy {
        Injector.getInstance().provideApplicationComponent().getAnalyticAggregator()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When shouldAbort returns true, no layout, buttons or web view are set up.
        if (shouldAbort()) return

        setContentView(R.layout.activity_attach_bank_card_web_view)
        val stringExtra = intent.getStringExtra(EXTRA_PAYMENT_URI)
        isCheckOne = !intent.getBooleanExtra("isCheckOne", false)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar!!
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationOnClickListener {
            resultListener?.onCancel()
            finish()
        }
        findViewById<Button>(R.id.doneButton).setOnClickListener {
            resultListener?.onDone()
            finish()
        }
        findViewById<Button>(R.id.cancelButton).setOnClickListener {
            resultListener?.onCancel()
            finish()
        }
        // Built on the application context, so the view does not hold the activity through its
        // context.
        val webView: WebView = PaymentsWebView(this@AttachBankCardWebViewActivity)
        val container = findViewById<FrameLayout>(R.id.container_payment_webView)
        webView.settings.run {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
        }
        webView.webViewClient = MyWebViewClient()
        webView.webChromeClient = MyGoogleChromeClient()
        webView.loadUrl(stringExtra)
        container.addView(webView)
    }

    private class ReceivedSslException(sslError: SslError) :
        Exception(sslError.toString())

    /**
     * Packs error details into the message so logException can record them. These are created only
     * to be logged, not thrown.
     */
    private class ReceivedException(code: Int, description: String, failingUrl: String) :
        Exception("code: $code, description: $description, failingUrl: $failingUrl")

    @TargetApi(Build.VERSION_CODES.M)
    private class ReceivedHttpException(errorResponse: WebResourceResponse) :
        Exception("code: ${errorResponse.statusCode}, phrase: ${errorResponse.reasonPhrase}")

    private inner class MyWebViewClient : WebViewClient() {
        /**
         * Loads every link in this same view and returns true, so no other app handles the
         * navigation.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.loadUrl(request.url.toString())
                true
            } else super.shouldOverrideUrlLoading(view, request)
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Hides the loading bar when any page finishes, including intermediate ones.
            val pageLoadingProgressBar = findViewById<ProgressBar>(R.id.pageLoadingProgress)
            pageLoadingProgressBar.visibility = View.GONE
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Only notifies the listener and leaves the activity open. The flag is set afterwards,
            // so every later page is checked.
            if (isCheckOne) {
                if (view.originalUrl != null) {
                    val `val` = view.originalUrl
                    if (`val`.indexOf(AttachBankCardWebViewActivity.url) == 0) {
                        resultListener?.onCancel()
                    }
                }
            }
            isCheckOne = true
        }

        /**
         * Older overload. Both overloads wrap the failure as ReceivedException for analytics
         * before the default handling runs.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            analyticsAggregator.logException(ReceivedException(errorCode, description, failingUrl), "onReceivedError")
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            val errorCode = error.errorCode
            val description = error.description.toString()
            val failingUrl = request.url.toString()

            analyticsAggregator.logException(ReceivedException(errorCode, description, failingUrl), "onReceivedError")
            super.onReceivedError(view, request, error)
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            // Called for HTTP error responses; the status code and reason phrase are logged.
            analyticsAggregator.logException(ReceivedHttpException(errorResponse), "onReceivedHttpError")
            super.onReceivedHttpError(view, request, errorResponse)
        }
    }

    private inner class MyGoogleChromeClient : WebChromeClient() {
        /**
         * Repeats the prefix check on every progress step, so onCancel can fire several times for
         * one page. Unlike onPageStarted, it resets isCheckOne only when originalUrl is non-null.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            if (view.originalUrl != null) {
                if (isCheckOne) {
                    val `val` = view.originalUrl
                    if (`val`.indexOf(AttachBankCardWebViewActivity.url) == 0) {
                        resultListener?.onCancel()
                    }
                }
                isCheckOne = true
            }
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            // Returning true marks the message as handled, so it only reaches logcat under the
            // WebView tag.
            Log.d("WebView", consoleMessage.message())
            return true
        }
    }

    inner class PaymentsWebView(context: Context) : WebView(context.applicationContext) {
        /**
         * Reports the view as a text editor so the input method can attach to fields in the page.
         */
        override fun onCheckIsTextEditor(): Boolean {
            return true
        }
    }

    /**
     * onDone comes from the done button. onCancel comes from the toolbar arrow, the cancel button,
     * back press and the URL prefix check.
     */
    interface ResultListener {
        fun onDone()

        fun onCancel()
    }

    override fun onBackPressed() {
        // Notifies the listener before the default back handling ends the activity.
        resultListener?.onCancel()
        super.onBackPressed()
    }

    override fun finish() {
        // isAdded starts false and is only assigned in the else branch. As a result, every finish,
        // including the one after onDone, returns the cancel result code, and success reaches the
        // caller only through the listener.
        if (!isAdded) {
            setResult(Constants.RESULT_ATTACH_BANK_CARD_CANCEL_CODE)
            super.finish()
        } else {
            isAdded = true
            super.finish()
        }
    }
}
