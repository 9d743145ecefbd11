/*
 * Shows a web page in a WebView and decides, link by link, whether a navigation stays in it or
 * goes to another app. onCreate configures the WebView, attaches the "bridge" JavaScript object
 * and the clients, then reads the "url" extra, records its host as trustedHost and loads it
 * through go(). Every navigation passes shouldOverrideUrlLoading, which sends intent:, sms:,
 * mailto:, tel:, skype:, viber: and Telegram links to other apps and uses isTrustedUrl to keep
 * same-host http(s) pages in the WebView. A spinner runs from go() until onPageFinished.
 */
package online.lanvavex.app

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import java.util.HashMap
import java.util.Locale

class NextAppActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var imageSpinner: ImageView
    /**
     * Host of the start URL; it is null until onCreate reads the "url" extra, and stays null if
     * that extra is absent.
     */
    private var trustedHost: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_next_app)

        imageSpinner = findViewById<ImageView>(R.id.imageSpinner)

        // Remote inspection of the WebView is turned on only for debuggable builds on KitKat or
        // newer, where this static call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        webView = findViewById(R.id.webView)
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.getSettings().setJavaScriptEnabled(true)
        webView.getSettings().setLoadWithOverviewMode(true)
        webView.getSettings().setUseWideViewPort(true)
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true)
        webView.getSettings().setDatabasePath("/data/data/" + this.webView.getContext().getPackageName() + "/databases/");
        webView.getSettings().setBlockNetworkLoads(false)
        // File and content URLs may load, but scripts in pages from file URLs get no access to
        // other file URLs or to other origins.
        webView.getSettings().setAllowFileAccess(true)
        webView.getSettings().setAllowFileAccessFromFileURLs(false)
        webView.getSettings().setAllowContentAccess(true)
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Page scripts reach NextAppJavaScriptInterface, built with this activity, through the
        // global name "bridge".
        webView.addJavascriptInterface(NextAppJavaScriptInterface(this), "bridge")
        webView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String?
            ): Boolean {

                // Returning true cancels the navigation, so a null or empty URL loads nothing.
                if (TextUtils.isEmpty(url)) return true

                // intent: links open the target app, its fallback URL or its store page
                if (url!!.startsWith("intent:")) {
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        // Adding BROWSABLE and clearing component and selector means the parsed
                        // intent can only reach activities that match it implicitly and accept
                        // browsable intents.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.setComponent(null)
                        intent.setSelector(null)
                        val resolvedActivity = intent.resolveActivity(packageManager)
                        if (resolvedActivity != null) {
                            startActivity(intent);
                            return true;
                        } else {
                            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                            if (fallbackUrl != null && (fallbackUrl.startsWith("http://") || fallbackUrl.startsWith("https://"))) {
                                if (isTrustedUrl(fallbackUrl)) webView.loadUrl(fallbackUrl)
                                else startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)))
                                return true;
                            } else {
                                // Without a usable fallback, the store page for the intent's
                                // package is tried; true is returned whether or not a store app
                                // exists, so an unresolvable intent: link is never loaded by the
                                // WebView.
                                val marketIntent = Intent(Intent.ACTION_VIEW).setData(
                                    Uri.parse(
                                        "market://details?id=" + intent.getPackage()
                                    )
                                )
                                val marketResolvedActivity =
                                    marketIntent.resolveActivity(packageManager)
                                if (marketResolvedActivity != null) {
                                    startActivity(marketIntent);
                                    return true;
                                }
                                return true;
                            }
                        }
                    } catch (e: Exception) {
                        // A malformed intent: URI is dropped the same way.
                        return true
                    }
                }

                try {
                    //open a WhatsApp chat with the number
                    if (url.startsWith("sms:")) {
                        // The store page opens if WhatsApp is missing, and the chat is still
                        // attempted right after; "sms:+123" becomes "smsto:+123".
                        installTheAppIfNeed("com.whatsapp")
                        shareWithWhatsApp(url.replace("sms:", ""))
                    }
                    //compose email
                    else if (url.startsWith("mailto:")) {
                        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                        intent.putExtra(
                            Intent.EXTRA_SUBJECT, getString(R.string.refueling)
                        )
                        intent.putExtra(Intent.EXTRA_TEXT, "")
                        startActivity(Intent.createChooser(intent, "Send email..."))
                    }
                    //make phone call with DIALER
                    else if (url.startsWith("tel:")) {
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                        startActivity(intent)
                        return true
                    } else if (url.startsWith("skype:")) {
                        installTheAppIfNeed("com.skype.raider")
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setData(Uri.parse(url))
                        startActivity(intent)
                    } else if (url.startsWith("https://telegram.me")) {
                        installTheAppIfNeed("org.telegram.messenger")
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setData(Uri.parse(url))
                        startActivity(intent)
                    } else if (url.startsWith("viber:")) {
                        installTheAppIfNeed("com.viber.voip")
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setData(Uri.parse(url))
                        startActivity(intent)
                    } else {
                        // External http(s) links open in another app and are cancelled here;
                        // trusted ones and every other scheme return false, so the WebView loads
                        // them itself.
                        if ((url.startsWith("http://") || url.startsWith("https://")) && !isTrustedUrl(url)) {
                            try {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            return true
                        }
                        return false
                    }
                    // Reached by the sms:, mailto:, skype:, Telegram and viber: branches; true
                    // stops the WebView from loading the link.
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Reached only when a branch above throws, for example when no app accepts the
                // intent; the WebView then tries the URL itself.
                view.loadUrl(url)
                return true
            }

            // getPackageInfo throws NameNotFoundException for a package it can't find, and only
            // then is the Play Store web page for it opened; the caller does not wait for an
            // install.
            private fun installTheAppIfNeed(packageName: String) {

                val ctx = baseContext
                val pm = ctx.packageManager
                try {
                    pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                } catch (e: PackageManager.NameNotFoundException) {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                    startActivity(intent)
                }

            }

            // Sends a SENDTO intent limited to WhatsApp through a chooser with an empty title;
            // failures, such as no matching activity, are only printed.
            private fun shareWithWhatsApp(mess: String) {
                try {
                    val smsIntent = Intent(Intent.ACTION_SENDTO)
                    val sendSMS = Uri.parse("smsto:$mess")
                    smsIntent.setData(sendSMS)
                    smsIntent.setPackage("com.whatsapp")
                    startActivity(Intent.createChooser(smsIntent, ""))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // On API 24 and later the WebView calls this overload; the base implementation
            // forwards to the String overload above, so all routing lives there.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }

            // Runs after every page load, but only go() starts the spinner, so later in-page
            // navigations show none.
            override fun onPageFinished(
                view: WebView,
                url: String
            ) {
                stopSpinner()
                webView.setBackgroundColor(Color.TRANSPARENT)
                webView.setVisibility(View.VISIBLE)
            }

            // These overrides and the console hook below only forward to the base class and keep
            // its default behaviour.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onTooManyRedirects(
                view: WebView?,
                cancelMsg: Message?,
                continueMsg: Message?
            ) {
                super.onTooManyRedirects(view, cancelMsg, continueMsg)
            }

            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
            }
        })

        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onConsoleMessage(
                message: String?,
                lineNumber: Int,
                sourceID: String?
            ) {
                super.onConsoleMessage(message, lineNumber, sourceID)
            }
        })

        // The extra comes from NextApp.showUrl; without it nothing is loaded.
        val url = intent.getStringExtra("url")
        if (url != null) {
            trustedHost = Uri.parse(url).host
            this.go(url)
        }
    }

    /**
     * A URL counts as trusted when its host equals trustedHost or is a subdomain of it, ignoring
     * case: with "example.com", "shop.example.com" passes but "myexample.com" fails because of the
     * leading dot. A URL without a host fails, and any host passes while trustedHost is null.
     */
    private fun isTrustedUrl(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        val trusted = trustedHost ?: return true
        return host.equals(trusted, true) || host.endsWith(".$trusted", true)
    }

    /**
     * Public entry for loading a page with the spinner; Accept-Language comes from the default
     * locale, so "en_US" is sent as "en-US".
     */
    fun go(url: String) {
        startSpinner()
        val locale = Locale.getDefault().toString()
        val headers = HashMap<String, String>()
        headers.put("Accept-Language", locale.replace("_", "-"))
        webView.loadUrl(url, headers);
    }

    private fun startSpinner() {
        imageSpinner.setVisibility(View.VISIBLE)
        imageSpinner.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_infinite));
    }

    private fun stopSpinner() {
        imageSpinner.setVisibility(View.GONE)
        imageSpinner.clearAnimation()
    }

}
