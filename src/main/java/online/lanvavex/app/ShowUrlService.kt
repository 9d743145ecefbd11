/*
 * Routes a URL to the right viewer: URLs containing the configured next-app URL go to NextApp, and
 * others get the current session id appended as a sessid query parameter. They are then opened
 * through an ACTION_VIEW intent or, in the FragmentActivity variant, in a web page activity or
 * dialog. The two-argument overloads pass a null callback to the three-argument ones, and any
 * exception is logged rather than thrown.
 */
package online.lanvavex.app

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView

import androidx.fragment.app.FragmentActivity

import online.lanvavex.app.Activities.WebPageActivity
import online.lanvavex.app.WebPageDialog.WebPageDialogFragment
import online.lanvavex.app.presentation.di.Injector

object ShowUrlService {
    // Open the URL string with an ACTION_VIEW intent
    @JvmStatic
    fun showUrl(context: Context, urlString: String?) = showUrl(context, urlString, null)

    // Show the URL string in an embedded webview (PDFs open externally)
    @JvmStatic
    fun showUrl(fragmentActivity: FragmentActivity, urlString: String?) = showUrl(fragmentActivity, urlString, null)

    // Open the URL string with an ACTION_VIEW intent
    @JvmStatic
    fun showUrl(context: Context, urlString: String?, callback: (() -> Unit)?) {
        try {
            if (urlString.isNullOrEmpty())
                return

            val config = Injector.getInstance().provideConfigComponent()
            // The empty check stops an empty configured URL from matching every string, since
            // contains("") is true.
            if (!TextUtils.isEmpty(config.configRepository.nextAppUrl) && urlString.contains(config.configRepository.nextAppUrl)) {
                NextApp.showUrl(context, urlString)
                return
            }


            // Remote debugging of WebView contents is turned on only for debuggable builds on
            // KitKat or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
            // Picks the separator so the sessid parameter joins correctly, e.g. "a/b" becomes
            // "a/b?sessid=..." and "a/b?x=1" becomes "a/b?x=1&sessid=...".
            var url = if (!urlString.contains("?"))
                "$urlString?"
            else
                "$urlString&"
            val appComponent = Injector.getInstance().provideApplicationComponent()

            url += "sessid=${appComponent.userSettingsRepository.sessionId}"
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Log.e("lanvavex", e.toString())
        }
    }
    // Show the URL string in an embedded webview (PDFs open externally)
    @JvmStatic
    fun showUrl(fragmentActivity: FragmentActivity, urlString: String?, callback: (() -> Unit)?) {
        try {
            if (urlString.isNullOrEmpty())
                return

            val config = Injector.getInstance().provideConfigComponent()
            if (!TextUtils.isEmpty(config.configRepository.nextAppUrl) && urlString.contains(config.configRepository.nextAppUrl)) {
                NextApp.showUrl(fragmentActivity, urlString)
                return
            }


            // Unlike the Context variant, a URL that already has a query and a sessid= part is
            // left unchanged, so url equals urlString and no second sessid is added below.
            var url = when {
                !urlString.contains("?") -> "$urlString?"
                !urlString.contains("sessid=") -> "$urlString&"
                else -> urlString
            }
            val appComponent = Injector.getInstance().provideApplicationComponent()

            if (url != urlString)
                url += "sessid=${appComponent.userSettingsRepository.sessionId}"

            when {
                // The .pdf test uses the original URL, so a query string after the extension stops
                // it from matching; the resource flag then chooses between the activity and the
                // dialog, and only the dialog receives the callback.
                urlString.toLowerCase().endsWith(".pdf") -> fragmentActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                fragmentActivity.resources.getBoolean(R.bool.useWebPageActivity) -> fragmentActivity.startActivity(WebPageActivity.newIntent(url))
                else -> WebPageDialogFragment.show(url, fragmentActivity.supportFragmentManager, onDismissCallback = callback)
            }
        } catch (e: Exception) {
            Log.e("lanvavex", e.toString())
        }
    }

}
