/*
 * Process-wide HTTP helper built on one OkHttpClient with 60-second read and write timeouts.
 * Callers pass a path relative to the server URL. Requests to that server carry the stored session
 * id as a sessid cookie and the device locale as Accept-Language. Any sessid in a Set-Cookie
 * header replaces the stored one in both SharedPreferences and the settings repository. For a
 * failed server response with a JSON message, an alert appears on the held context if it is an
 * Activity, unless the code is 401, 403 or 423. Calls block the calling thread, and the result is
 * null if the call itself throws.
 */
package online.lanvavex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import online.lanvavex.app.R;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.presentation.di.Injector;

import org.json.JSONObject;

public class WebClient {
    private OkHttpClient client;
    private Context mContext;
    /**
     * Single shared instance; getDefault replaces its context on every call, so alerts go to the
     * context of the most recent caller.
     */
    private static WebClient sDefault;

    private UserSettingsRepository mUserSettingsRepository;

    private WebClient(Context context) {
        this.mContext = context;
        try {
            mUserSettingsRepository = Injector.getInstance().provideApplicationComponent().getUserSettingsRepository();
        } catch (Exception ex) {
            Log.e("lanvavex", String.valueOf(ex.getMessage()));
        }

        client = new OkHttpClient();

        // Read and write time out after 60 seconds; the connect timeout keeps OkHttp's default.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(60, TimeUnit.SECONDS);

        builder.writeTimeout(60, TimeUnit.SECONDS);

        client = builder.build();

    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context passed
     * last wins.
     */
    public static synchronized WebClient getDefault(Context context) {
        if (sDefault == null) {
            sDefault = new WebClient(context);
        }
        sDefault.mContext = context;
        return sDefault;
    }

    public Response executeHttpRequestToServer(String urlSuffix, boolean isPost, Request.Builder httpBuilder, RequestBody body) {
        // Adds a leading slash if missing; for example, 'cars' becomes '/cars' before it is
        // appended to the server URL.
        if (!urlSuffix.startsWith("/")) {
            urlSuffix = "/" + urlSuffix;
        }

        String url = Constants.getServerUrl();
        url += urlSuffix;
        return executeHttpRequestWithRequestBody(url, isPost, httpBuilder, body);
    }

    private Response executeHttpRequestWithRequestBody(String url, boolean isPost, Request.Builder httpBuilder, RequestBody body) {
        return executeHttpRequestWithRequestBody(url, isPost ? "POST" : "GET", httpBuilder, body);
    }

    private Response executeHttpRequestWithRequestBody(String url, String httpMethod, Request.Builder requestBuilder, RequestBody requestBody) {
        Response response = null;
        // A null or empty method falls back to GET.
        if (TextUtils.isEmpty(httpMethod)) {
            Log.w("lanvavex", "The 'method' parameter is empty, using GET by default");
            httpMethod = "GET";
        }

        Request request = null;
        if (requestBuilder == null) requestBuilder = new Request.Builder();
        requestBuilder.url(url);

        // Only URLs under the server URL get the session cookie and locale header, and only their
        // responses can update the session. For example, the locale en_US is sent as en-US.
        boolean isRequestToServer = url.startsWith(Constants.getServerUrl());
        if (isRequestToServer) {
            if (url.contains("sign-up")) {
                requestBuilder.addHeader("Cookie", "sessid=" + mUserSettingsRepository.getSessionId());
                requestBuilder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            } else {
                requestBuilder.addHeader("Cookie", "sessid=" + mUserSettingsRepository.getSessionId());
                requestBuilder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            }
        }

        // Non-GET requests need a body, so send an empty one if none was given
        if (requestBody == null && !httpMethod.toLowerCase().equals("get")) {
            requestBody = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), "");
        }

        requestBuilder.method(httpMethod, requestBody);
        request = requestBuilder.build();

        try {
            response = client.newCall(request).execute();
            if (isRequestToServer) {
                for (String cookie : response.headers("Set-Cookie")) {
                    // For 'sessid=abc; Path=/' the value is taken after the first '=' and cut at
                    // ';', giving 'abc'. A bare 'sessid' or 'sessid=' splits into one part and
                    // stores an empty id.
                    String[] vals = cookie.split("=");
                    if (vals.length > 0 && "sessid".equals(vals[0])) {
                        try {
                            String newSessionId = vals.length > 1 ? cookie.substring(cookie.indexOf('=') + 1).split(";")[0] : "";
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            SharedPreferences.Editor mEditor = sharedPreferences.edit();
                            mEditor.putString("sessid", newSessionId);
                            // commit writes synchronously; the repository copy is then updated, so
                            // the next request sends the new id.
                            mEditor.commit();
                            Injector.getInstance().provideApplicationComponent().getUserSettingsRepository().setSessionId(newSessionId);
                        } catch (Exception _ex) {
                            Log.e("lanvavex", String.valueOf(_ex.getMessage()));
                        }
                    }
                }

                if (!response.isSuccessful()) {
                    // The body is read here, and an OkHttp response body can be consumed only
                    // once.
                    String body = response.body().string();
                    if (!TextUtils.isEmpty(body)) {
                        String message = null;
                        try {
                            JSONObject jobj = new JSONObject(body);
                            message = jobj.optString("message");
                            Log.d("lanvavex", "Response message " + message);

                            // Responses with 401, 403 or 423 get no dialog. Other failures show
                            // one only for a non-empty message and an Activity context; it is
                            // posted to that Activity's UI thread because this method runs on the
                            // caller's thread.
                            if (!TextUtils.isEmpty(message) && response.code() != 401 && response.code() != 403
                                    && response.code() != 423 && Activity.class.isAssignableFrom(mContext.getClass())) {
                                final String finalMessage = message;
                                ((Activity) mContext).runOnUiThread(() -> {
                                    try {
                                        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                                        adb.setTitle(mContext.getString(R.string.message));
                                        adb.setNegativeButton(android.R.string.ok, (dialog, which) -> {
                                        });
                                        adb.setMessage(finalMessage);
                                        adb.show();
                                    } catch (Exception ex) {
                                        Log.e("lanvavex", String.valueOf(ex.getMessage()));
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            Log.e("lanvavex", String.valueOf(ex.getMessage()));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("lanvavex", "Could not complete request to url '" + url + "': " + ex.getMessage());
        }

        return response;
    }

    /**
     * Returns the repository's current id, which server responses update through their Set-Cookie
     * headers.
     */
    public String getSessionId() {
        return mUserSettingsRepository.getSessionId();
    }
}
