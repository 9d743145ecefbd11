// Stand-in for the CloudPayments SDK (ru.cloudpayments.sdk.three_ds), not the real library.
// A platform DialogFragment with a WebView (built in code, id = the app's R.id.web_view_three_ds)
// that posts PaReq/MD/TermUrl to the bank's ACS page. When the page at TermUrl has loaded, its
// text is searched for PaRes and MD and the result goes to the host activity (or target fragment)
// as a ThreeDSDialogListener.
package ru.cloudpayments.sdk.three_ds;

import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThreeDsDialogFragment extends DialogFragment {
    /** Where the ACS page sends its answer: the payment gateway's term page (here the stand-in backend, which also serves
     *  the ACS page); the page there must show PaRes and MD (as JSON or form fields). */
    static String termUrl(String acsUrl) {
        Uri acs = Uri.parse(acsUrl);
        return acs.getScheme() + "://" + acs.getEncodedAuthority() + "/payments/term";
    }
    private static final String ARG_ACS_URL = "acs_url", ARG_MD = "md", ARG_PA_REQ = "pa_req";
    private boolean reported;

    public static ThreeDsDialogFragment newInstance(String acsUrl, String md, String paReq) {
        Bundle args = new Bundle();
        args.putString(ARG_ACS_URL, acsUrl);
        args.putString(ARG_MD, md);
        args.putString(ARG_PA_REQ, paReq);
        ThreeDsDialogFragment fragment = new ThreeDsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        int id = getResources().getIdentifier("web_view_three_ds", "id", getActivity().getPackageName());
        webView.setId(id != 0 ? id : View.generateViewId());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        Bundle args = getArguments();
        String termUrl = termUrl(args.getString(ARG_ACS_URL));
        webView.addJavascriptInterface(new PageReader(), "ThreeDsPage");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (url != null && url.startsWith(termUrl)) {
                    view.loadUrl("javascript:ThreeDsPage.read(document.documentElement.outerHTML);");
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) report(null, null, "page error: " + error.getDescription());
            }
        });
        String html = "<html><body onload=\"document.forms[0].submit()\">"
                + "<form method=\"post\" action=\"" + Html.escapeHtml(args.getString(ARG_ACS_URL)) + "\">"
                + "<input type=\"hidden\" name=\"PaReq\" value=\"" + Html.escapeHtml(args.getString(ARG_PA_REQ)) + "\">"
                + "<input type=\"hidden\" name=\"MD\" value=\"" + Html.escapeHtml(args.getString(ARG_MD)) + "\">"
                + "<input type=\"hidden\" name=\"TermUrl\" value=\"" + Html.escapeHtml(termUrl) + "\">"
                + "</form></body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        return webView;
    }

    public final class PageReader {
        @JavascriptInterface
        public void read(String html) {
            String paRes = find(html, "PaRes"), md = find(html, "MD");
            if (paRes != null && md != null) report(md, paRes, null);
            else report(null, null, html);
        }
    }

    /** Value of a field shown as "Name":"value" (JSON) or name="Name" value="value" (form). */
    private static String find(String html, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(html);
        if (m.find()) return m.group(1);
        m = Pattern.compile("name=\"" + name + "\"[^>]*value=\"([^\"]*)\"").matcher(html);
        return m.find() ? Html.fromHtml(m.group(1)).toString() : null;
    }

    private void report(String md, String paRes, String error) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            if (reported || getActivity() == null) return;
            reported = true;
            Object target = getTargetFragment() instanceof ThreeDSDialogListener ? getTargetFragment() : getActivity();
            if (target instanceof ThreeDSDialogListener) {
                if (error == null) ((ThreeDSDialogListener) target).onAuthorizationCompleted(md, paRes);
                else ((ThreeDSDialogListener) target).onAuthorizationFailed(error);
            }
            dismissAllowingStateLoss();
        });
    }
}
