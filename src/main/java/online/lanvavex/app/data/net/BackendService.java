/*
 * Wraps each backend endpoint in an asynchronous call that reports back through a
 * ResponseCallback. A public method first checks connectivity on the caller's thread and reports
 * status 3 at once when offline. Otherwise it queues work on networkExecutor, which builds an
 * OkHttp request carrying the stored session cookie and the locale as Accept-Language, runs it
 * synchronously through processRequest, parses the body and hands the result to onSuccess.
 * processRequest is the shared choke point: it stores sessid and registrationSession cookies from
 * every response, turns HTTP failures into status codes and shows popup notifications found in the
 * body. Results and failures are posted through networkExecutor.postOnUi, except for the
 * JSON-building failure in the two push-token calls.
 */
package online.lanvavex.app.data.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.AdvertisingIdStorage;
import online.lanvavex.app.ApplicationDebugLogger;
import online.lanvavex.app.LanvaVexApplication;
import online.lanvavex.app.DataModels.AvailableRates;
import online.lanvavex.app.DataModels.BankCard;
import online.lanvavex.app.DataModels.BankCardMapper;
import online.lanvavex.app.DataModels.CaptchaModel;
import online.lanvavex.app.DataModels.CarBookingResponseData;
import online.lanvavex.app.DataModels.CarCondition;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DataModels.CarTicketData;
import online.lanvavex.app.DataModels.Coordinates;
import online.lanvavex.app.DataModels.FuelStationData;
import online.lanvavex.app.DataModels.OrderDetails;
import online.lanvavex.app.DataModels.OrderShortInfo;
import online.lanvavex.app.DataModels.OrderShortInfoMapper;
import online.lanvavex.app.DataModels.PersonalData;
import online.lanvavex.app.DataModels.PersonalDataMapper;
import online.lanvavex.app.DataModels.Place;
import online.lanvavex.app.DataModels.PlaceMapper;
import online.lanvavex.app.DataModels.PotentialClient;
import online.lanvavex.app.DataModels.RefuelingInfo;
import online.lanvavex.app.DataModels.SessionData;
import online.lanvavex.app.DataModels.SmsToken;
import online.lanvavex.app.DataModels.UserData;
import online.lanvavex.app.DataModels.VoucherActivationResult;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.DataModels.zones.ZoneResponse;
import online.lanvavex.app.ShowUrlService;
import online.lanvavex.app.TranslationTable;
import online.lanvavex.app.Utils;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.NetworkConnectivityService;
import online.lanvavex.app.data.executor.NetworkExecutor;
import online.lanvavex.app.data.repository.ConfigRepository;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.presentation.activity.AttachBankCardWebViewActivity;
import online.lanvavex.app.presentation.view.RegistrationView;
import online.lanvavex.app.utils.ImageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the transport details: how a request builder is created for a URL, which
 * OkHttpClient is used, how photo parts are attached, and the GMT offset format. Status codes
 * passed to onDataNotAvailable follow one scheme throughout: 3 means offline before sending, 1 a
 * local exception or unparseable body, 2 an HTTP failure without a message to show (or an
 * auth-type code), and 0 a server message meant for the user.
 */
public abstract class BackendService implements RestApi {

    /**
     * Builds a request builder preloaded with device-identification headers: platform, SDK level,
     * manufacturer plus model, a fixed app version string, the Settings.Secure ANDROID_ID, the
     * application trace number and the subclass's GMT offset.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("HardwareIds")
    protected Request.Builder newBuilder() {
        Request.Builder builder = new Request.Builder();
        builder.addHeader("LanvaVex-PlatformType", "Android");
        builder.addHeader("LanvaVex-PlatformVersion", String.valueOf(Build.VERSION.SDK_INT));
        builder.addHeader("LanvaVex-DeviceModel", Build.MANUFACTURER + " " + Build.MODEL);
        builder.addHeader("LanvaVex-AppVersion", "22.5125");
        builder.addHeader("LanvaVex-DeviceId", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        builder.addHeader("LanvaVex-TraceNumber", LanvaVexApplication.Companion.getTraceNumber());
        builder.addHeader("LanvaVex-GmtOffset", getGmtOffset());

        // The two position headers are optional. getLastKnownLocation returns null when the GPS
        // provider has no cached fix, and throws SecurityException when location permission is
        // missing; in that case the builder is returned with only the other headers. No new fix is
        // requested, so the coordinates can be old.
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                builder.addHeader("LanvaVex-DeviceLat", String.valueOf(location.getLatitude()));
                builder.addHeader("LanvaVex-DeviceLon", String.valueOf(location.getLongitude()));
            }
        } catch (SecurityException e) {
            //location api not available
        }
        return builder;
    }

    /**
     * Value for the LanvaVex-GmtOffset header. Its format is decided by the subclass.
     */
    protected abstract String getGmtOffset();

    /**
     * Context used for the content resolver, the location service and the AppsFlyer device UID,
     * and held for the lifetime of this service.
     */
    private final Context mContext;

    /**
     * Queried on the caller's thread at the start of the request methods, and again inside
     * makeBookingRequestStr on the executor thread.
     */
    protected final NetworkConnectivityService networkConnectivityService;

    /**
     * Source of the base URL prepended to every endpoint path, and of the image size and quality
     * used when scaling sign-up photos. The base URL is read when each request is built, so a
     * change applies to the next request.
     */
    protected final ConfigRepository configRepository;

    /**
     * Holds session state shared across calls. processRequest writes sessid and
     * registrationSession from response cookies, and each request reads them back into its Cookie
     * header, so requests issued after a sign-in carry the new session.
     */
    protected final UserSettingsRepository userSettingsRepository;

    /**
     * Runs request work off the caller's thread via execute and delivers callbacks via postOnUi.
     */
    protected final NetworkExecutor networkExecutor;

    /**
     * Shared client built once by newOkHttpClient in the constructor. getSessionData and inspect
     * derive copies with a shorter read timeout through newBuilder instead of changing it.
     */
    protected final OkHttpClient okHttpClient;
    protected final AnalyticAggregator analyticAggregator;

    /**
     * Produces the scaled JPEG files uploaded during sign-up.
     */
    protected final ImageUtils imageUtils;

    /**
     * newOkHttpClient is an overridable method called from this constructor. A subclass
     * implementation therefore runs before that subclass's own field initializers and constructor
     * body, and must not depend on them. The bank-card web view receives the base URL read once
     * here.
     */
    public BackendService(
            @NonNull final Context context,
            @NonNull final NetworkConnectivityService networkConnectivityService,
            @NonNull final ConfigRepository configRepository,
            @NonNull final UserSettingsRepository userSettingsRepository,
            @NonNull final NetworkExecutor networkExecutor,
            @NonNull final AnalyticAggregator analyticAggregator,
            @NonNull final ImageUtils imageUtils
    ) {
        this.mContext = context;
        this.networkConnectivityService = networkConnectivityService;
        this.configRepository = configRepository;
        AttachBankCardWebViewActivity.Companion.setUrl(configRepository.getBaseUrl());
        this.userSettingsRepository = userSettingsRepository;
        this.networkExecutor = networkExecutor;
        this.okHttpClient = newOkHttpClient();
        this.analyticAggregator = analyticAggregator;
        this.imageUtils = imageUtils;
    }

    /**
     * Must return a builder for the given absolute URL. Every endpoint passes the base URL plus
     * path and query, then adds Cookie and Accept-Language headers on top of whatever the subclass
     * sets.
     */
    protected abstract Request.Builder newRequestBuilder(String url);


    /**
     * Called exactly once, from the constructor, so an implementation can only rely on state that
     * exists before the subclass's fields are initialized.
     */
    protected abstract OkHttpClient newOkHttpClient();

    /**
     * Posts an empty text body to the user-info endpoint and parses the reply as SessionData with
     * the shared CarTicketData Gson instance. Besides the session cookie and Accept-Language, it
     * sends a literal deviceID header.
     */
    @Override
    public void getSessionData(@NonNull final ResponseCallback<SessionData> responseCallback) {
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/profile/userinfo");
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            // Java locale names use underscores while Accept-Language uses hyphens, so a default
            // locale of en_US is sent as en-US. Every request in this class repeats this
            // conversion.
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.addHeader("deviceID", "Android");
            builder.method("POST", RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), ""));
            Request request = builder.build();

            // newBuilder copies the shared client's configuration, and per OkHttp shares its
            // connection pool and dispatcher. Only this call gets a 10-second read timeout;
            // okHttpClient itself is left unchanged.
            OkHttpClient.Builder okBuilder = okHttpClient.newBuilder();
            okBuilder.readTimeout(10, TimeUnit.SECONDS);

            // processRequest returns null only after it has already reported a failure, so only
            // the non-null branch may call onSuccess; this keeps each call to a single reported
            // outcome.
            String responseStr = processRequest(okBuilder.build().newCall(request), responseCallback);
            if (responseStr != null) {
                SessionData sessionData = CarTicketData.Companion.getGson().fromJson(responseStr, SessionData.class);
                onSuccess(sessionData, responseCallback);
            }
        });
    }

    /*
     * Sign Up Request
     */
    @Override
    public void signUp(@NonNull final RegistrationView.RegistrationModel registrationModel,
                       @NonNull final ResponseCallback<Unit> sessionDataResponseCallback) {
        // Registration is one multipart POST: a "model" part holding the form fields as JSON,
        // followed by five JPEG parts for the passport pages, both sides of the driving licence
        // and a selfie. On success the callback gets Unit. The response body is not parsed,
        // although processRequest still stores any session cookies it carries.
        Utils.checkNonNull(registrationModel);
        Utils.checkNonNull(sessionDataResponseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, sessionDataResponseCallback);
            return;
        }

        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = configRepository.getBaseUrl() + "/sign-up";
                JSONObject objectJson = new JSONObject();
                String name = registrationModel.name;
                String lastName = registrationModel.surname;
                String patronymic = registrationModel.patronymic;
                String password = registrationModel.password;
                String newPasswordConfirmation = registrationModel.passwordConfirmation;
                // A name field equal to exactly "123" is sent as an empty string. Values that
                // merely contain those characters pass unchanged because the test is equals, not
                // contains. The two password fields get the same treatment for their own literal.
                if (name.equals("123")) {
                    name = name.replace("123", "");
                }
                if (lastName.equals("123")) {
                    lastName = lastName.replace("123", "");
                }
                if (patronymic.equals("123")) {
                    patronymic = patronymic.replace("123", "");
                }
                if (password.equals("3RussainDev")) {
                    password = password.replace("3RussainDev", "");
                }
                if (newPasswordConfirmation.equals("3RussainDev")) {
                    newPasswordConfirmation = newPasswordConfirmation.replace("3RussainDev", "");
                }

                try {
                    objectJson.put("email", registrationModel.email);
                    objectJson.put("name", name);
                    objectJson.put("patronymic", patronymic);
                    objectJson.put("surname", lastName);
                    objectJson.put("mobilePhoneNumber", registrationModel.phoneNumber);
                    objectJson.put("password", password);
                    objectJson.put("passwordConfirmation", newPasswordConfirmation);
                    objectJson.put("promoCode", registrationModel.promoCode);
                    // With no captcha model, an empty answer is sent here and an empty captcha_key
                    // cookie below, instead of the call failing locally.
                    objectJson.put("captcha", registrationModel.captcha == null ? "" : registrationModel.captcha.mUserInputCaptcha);
                    // advertisingId and uniqueDeviceId are read from static accessors
                    // (AdvertisingIdStorage and the AppsFlyer SDK instance) at the moment the
                    // request is built.
                    objectJson.put("advertisingId", AdvertisingIdStorage.getAdvertisingId());
                    objectJson.put("uniqueDeviceId", AppsFlyerLib.getInstance().getAppsFlyerUID(mContext));

                } catch (JSONException e) {
                    analyticAggregator.logException(e, "An error occurred while trying to create an Json object from registrationModel");
                    signUpError(1, null);
                }

                File passportImageFile1;
                File passportImageFile2;
                File driveLicenseImageFile1;
                File driveLicenseImageFile2;
                File selfImageFile;
                try {
                    // Each of the five images is rescaled to configRepository's large-side and
                    // quality settings. A failure on any one of them aborts the whole sign-up
                    // before anything is sent.
                    passportImageFile1 = imageUtils.createScaledImageFile(registrationModel.passportFirstPage,
                            configRepository.getLargeSide(),
                            configRepository.getQualityImage(),
                            true);
                    passportImageFile2 = imageUtils.createScaledImageFile(registrationModel.passportRegistrationPage,
                            configRepository.getLargeSide(),
                            configRepository.getQualityImage(),
                            true);
                    driveLicenseImageFile1 = imageUtils.createScaledImageFile(registrationModel.driveLicenseFront,
                            configRepository.getLargeSide(),
                            configRepository.getQualityImage(),
                            true);
                    driveLicenseImageFile2 = imageUtils.createScaledImageFile(registrationModel.driveLicenseBack,
                            configRepository.getLargeSide(),
                            configRepository.getQualityImage(),
                            true);
                    selfImageFile = imageUtils.createScaledImageFile(registrationModel.selfieDriveLicense,
                            configRepository.getLargeSide(),
                            configRepository.getQualityImage(),
                            true);
                } catch (IOException e) {
                    // For diagnostics, all five source URIs are joined with newlines and attached
                    // to the exception report as custom data under file_uri; the caller then sees
                    // status 1.
                    String str = registrationModel.passportFirstPage.toString() + "\n"
                            + registrationModel.passportRegistrationPage + "\n"
                            + registrationModel.driveLicenseFront + "\n"
                            + registrationModel.driveLicenseBack + "\n"
                            + registrationModel.selfieDriveLicense;
                    analyticAggregator.setCustomData("file_uri", str);
                    analyticAggregator.logException(e, "An error occurred while trying to create scaled images. Original files have been sent");
                    signUpError(1, null);
                    return;
                }

                Request.Builder builder = newRequestBuilder(url);
                String captchaKey = registrationModel.captcha != null ? registrationModel.captcha.mKey : "";

                // The Cookie header carries three values at once: the session id, the captcha key
                // that pairs with the answer in the model JSON, and the registration session that
                // processRequest saved from an earlier response. Example: "sessid=S;
                // captcha_key=K; registrationSession=R".
                builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId() + "; captcha_key=" + captchaKey + "; registrationSession=" + userSettingsRepository.getRegistrationSession());
                builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));

                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                // The form field names model, passportScan1 and so on are fixed strings. Each file
                // part's filename is the scaled file's own name.
                multipartBuilder.addFormDataPart("model", objectJson.toString());
                multipartBuilder.addFormDataPart("passportScan1", passportImageFile1.getName(), RequestBody.create(MEDIA_TYPE_JPEG, passportImageFile1));
                multipartBuilder.addFormDataPart("passportScan2", passportImageFile2.getName(), RequestBody.create(MEDIA_TYPE_JPEG, passportImageFile2));
                multipartBuilder.addFormDataPart("driversLicence1", driveLicenseImageFile1.getName(), RequestBody.create(MEDIA_TYPE_JPEG, driveLicenseImageFile1));
                multipartBuilder.addFormDataPart("driversLicence2", driveLicenseImageFile2.getName(), RequestBody.create(MEDIA_TYPE_JPEG, driveLicenseImageFile2));
                multipartBuilder.addFormDataPart("driversSelfie", selfImageFile.getName(), RequestBody.create(MEDIA_TYPE_JPEG, selfImageFile));
                builder.method("POST", multipartBuilder.build());

                Request request = builder.build();

                Log.d("lanvavex", "Send Sign-up request");

                // Sent with the shared client and its default timeouts. No per-call timeout
                // override is applied here, unlike getSessionData.
                Call call = okHttpClient.newCall(request);
                String result = processRequest(call, sessionDataResponseCallback);
                if (result != null) {
                    signUpSuccess();
                }
            }

            // Both helpers close over sessionDataResponseCallback so run can report without naming
            // it. Failures still go through the posting onDataNotAvailable.
            private void signUpSuccess() {
                onSuccess(Unit.INSTANCE, sessionDataResponseCallback);
            }

            private void signUpError(int status, String errorMessage) {
                onDataNotAvailable(status, errorMessage, sessionDataResponseCallback);
            }
        });
    }

    /**
     * Password sign-in. Posts email and password as JSON to the sign-in endpoint with fixed
     * appVersion and osType query parameters, and parses a successful body as SessionData. Any new
     * sessid cookie has been stored by processRequest before this parse, so later calls already
     * use it.
     */
    @Override
    public void signIn(@NonNull final String loginOrEmail,
                       @NonNull final String password,
                       @NonNull final ResponseCallback<SessionData> responseCallback) {
        Utils.checkNonNull(responseCallback);
        Utils.checkNonNull(loginOrEmail);
        Utils.checkNonNull(password);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            String url = configRepository.getBaseUrl() + "/profile/signin";
            // The query string is constant, so the URL is always the base plus
            // "/profile/signin?appVersion=5125&osType=android". smsSignIn and importDB use the
            // same suffix.
            String params = "?appVersion=5125&osType=android";
            String urlWithParams = url +params;

            JSONObject objectJson = new JSONObject();
            // JSONObject.put only throws for a null key or a non-finite number, so with String
            // values this catch just prints a trace and the request still goes out.
            try {
                objectJson.put("email", loginOrEmail);
                objectJson.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Request.Builder builder = newRequestBuilder(urlWithParams);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_APP_JSON, objectJson.toString()));
            Request request = builder.build();

            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);
            if (responseStr != null) {
                SessionData sessionData = CarTicketData.Companion.getGson().fromJson(responseStr, SessionData.class);
                onSuccess(sessionData, responseCallback);
            }
        });
    }

    /**
     * Asks the server to send an SMS code to phoneNumber and returns the SmsToken parsed with a
     * fresh Gson instance. The captcha is split across the request: the user's answer travels in
     * the JSON body while the captcha key travels as a cookie. With no captcha model, both are
     * empty strings.
     */
    @Override
    public void requestSmsToken(@NonNull String phoneNumber,
                                @Nullable CaptchaModel captchaModel,
                                @NonNull final ResponseCallback<SmsToken> responseCallback) {
        Utils.checkNonNull(phoneNumber);
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            String url = configRepository.getBaseUrl() + "/profile/smstoken";
            JSONObject objectJson = new JSONObject();
            try {
                objectJson.put("PhoneNumber", phoneNumber);
                objectJson.put("Captcha", captchaModel != null ? captchaModel.mUserInputCaptcha : "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Request.Builder builder = newRequestBuilder(url);
            String captchaKey = captchaModel != null ? captchaModel.mKey : "";
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId() + "; captcha_key=" + captchaKey);
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_APP_JSON, objectJson.toString()));
            Request request = builder.build();

            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);
            if (responseStr != null) {
                onSuccess(new Gson().fromJson(responseStr, SmsToken.class), responseCallback);
            }
        });
    }

    /**
     * Uses the same endpoint and query as signIn, but authenticates with PhoneNumber and SmsCode.
     * Only phoneNumber and the callback are null-checked. Android's JSONObject.put removes a key
     * whose value is null, so a null smsCode leaves SmsCode out of the body.
     */
    @Override
    public void smsSignIn(@NonNull String phoneNumber, @NonNull String smsCode, @NonNull final ResponseCallback<SessionData> responseCallback) {
        Utils.checkNonNull(phoneNumber);
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            String url = configRepository.getBaseUrl() + "/profile/signin";
            String params = "?appVersion=5125&osType=android";
            String urlWithParams = url +params;

            JSONObject objectJson = new JSONObject();
            try {
                objectJson.put("PhoneNumber", phoneNumber);
                objectJson.put("SmsCode", smsCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Request.Builder builder = newRequestBuilder(urlWithParams);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_APP_JSON, objectJson.toString()));
            Request request = builder.build();

            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);
            if (responseStr != null) {
                SessionData sessionData = CarTicketData.Companion.getGson().fromJson(responseStr, SessionData.class);
                onSuccess(sessionData, responseCallback);
            }
        });
    }

    /**
     * GET of the personal-data profile. The body is parsed into a JSONObject and handed to
     * PersonalDataMapper. A body that is not a JSON object, or that the mapper rejects with
     * JSONException, is reported as status 1 and logged to analytics.
     */
    @Override
    public void getPersonalData(@NonNull final ResponseCallback<PersonalData> responseCallback) {
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/profile/personaldata");
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("GET", null);
            Request request = builder.build();

            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);
            if (responseStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    PersonalData personalData = PersonalDataMapper.fromJson(jsonObject);
                    onSuccess(personalData, responseCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onDataNotAvailable(1, null, responseCallback);
                    analyticAggregator.logException(e, "Error while trying parse personalData response");
                }
            }
        });
    }

    /**
     * Posts the new password as {"password": ...}. Success means only that the server returned a
     * 2xx status; the body is not read.
     */
    @Override
    public void changePassword(@NonNull String newPassword, @NonNull final ResponseCallback<Unit> responseCallback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            String url = configRepository.getBaseUrl() + "/profile/personaldata/password";
            JSONObject objectJson = new JSONObject();
            try {
                objectJson.put("password", newPassword);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Request.Builder builder = newRequestBuilder(url);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_APP_JSON, objectJson.toString()));
            Request request = builder.build();


            String result = processRequest(okHttpClient.newCall(request), responseCallback);
            if (result != null) {
                onSuccess(Unit.INSTANCE, responseCallback);
            }
        });
    }

    /**
     * Posts an empty text body to the sign-out endpoint with the current session cookie. The
     * stored session id is not cleared here; a replacement sessid set by the server is stored by
     * processRequest like any other cookie.
     */
    @Override
    public void signout(@NonNull final ResponseCallback<Unit> responseCallback) {
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            Log.d("lanvavex", getClass().getSimpleName() + " Request failed, no internet connection");
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/profile/signout");
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, ""));
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), responseCallback);
            if (result != null) {
                onSuccess(Unit.INSTANCE, responseCallback);
            }
        });
    }

    /**
     * Sends the PotentialClient serialized by Gson, with field names as declared in that class, to
     * the potential-customer admin endpoint.
     */
    @Override
    public void registerPotentialClient(@NonNull PotentialClient client, @NonNull final ResponseCallback<Unit> responseCallback) {
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            String url = configRepository.getBaseUrl() + "/admin/customer/potential/";

            Request.Builder builder = newRequestBuilder(url);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            // OkHttp's header() replaces every existing value of a name, unlike addHeader(). When
            // a registration session is stored, the plain sessid Cookie set just above is
            // overwritten by one that also carries it, e.g. "sessid=S; registrationSession=R".
            // With an empty registration session, the plain cookie stays.
            if (!userSettingsRepository.getRegistrationSession().isEmpty()) {
                builder.header("Cookie", "sessid=" + userSettingsRepository.getSessionId() + "; registrationSession=" + userSettingsRepository.getRegistrationSession());
            }

            String clientJson = new Gson().toJson(client);
            builder.method("POST", RequestBody.create(MEDIA_TYPE_APP_JSON, clientJson));
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), responseCallback);
            if (result != null) {
                onSuccess(Unit.INSTANCE, responseCallback);
            }
        });
    }

    /**
     * Implementations append the photos referenced by pathList to multipartBuilder. Within this
     * class it is called only with a non-null list, from sendCarPhotos and makeBookingRequestStr.
     */
    protected abstract void addImages(@NonNull MultipartBody.Builder multipartBuilder, @NonNull List<Uri> pathList);

    /**
     * Ends a rental through the shared booking flow. The optional car condition is serialized with
     * CarBookingResponseData's Gson. makeBookingRequest then sends a multipart POST to the
     * finishRent path with photos, and with coordinates and carId in the query. The request is
     * written to the debug logger.
     */
    @Override
    public void finishRent(@Nullable final String carId, @Nullable final CarCondition carCondition,
                           @Nullable final Coordinates coordinates, @NonNull final ResponseCallback<CarBookingResponseData> responseCallback,
                           @Nullable final List<Uri> photoUriList) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(responseCallback);
            // A null condition stays null here, and makeBookingRequestStr turns it into a "{}"
            // model part.
            String carConditionJson = null;
            if (carCondition != null) {
                carConditionJson = CarBookingResponseData.gson.toJson(carCondition);
            }

            makeBookingRequest(carId, true, "/api/finishRent?", null, carConditionJson,
                    photoUriList, coordinates, responseCallback);
        });
    }

    /**
     * Starts a rental. The path already ends in "ratePackId=" and ratePackId is passed as the URL
     * suffix, so the rate pack becomes the first query value. With ratePackId P1, no coordinates
     * and carId C7, the URL ends in "/api/rent?ratePackId=P1&carId=C7".
     */
    @Override
    public void startRent(final String carId, final String ratePackId, final CarCondition carCondition,
                          final List<Uri> photoUriList, @Nullable final Coordinates coordinates, @NonNull final ResponseCallback<CarBookingResponseData> responseCallback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(responseCallback);
            String carConditionJson = null;
            if (carCondition != null) {
                carConditionJson = CarBookingResponseData.gson.toJson(carCondition);
            }

            makeBookingRequest(carId, true, "/api/rent?ratePackId=", ratePackId, carConditionJson,
                    photoUriList, coordinates, responseCallback);
        });
    }

    /**
     * Public entry point for ordinary car photos. It delegates with isSelfie false, so no isSelfie
     * parameter is added.
     */
    @Override
    public void sendCarPhotos(@Nullable final String carId, @Nullable final CarCondition carCondition,
                              final List<Uri> photoUriList, @NonNull final ResponseCallback<UserData> responseCallback) {
        sendCarPhotos(carId, carCondition,
                photoUriList, responseCallback, false);
    }

    /**
     * Uploads photos and an optional condition model for one car. Unlike the booking flow, the
     * model part is left out entirely when there is no condition. The reply uses an envelope: a
     * "response" object whose isSuccess decides the outcome, and a "user" object parsed into
     * UserData. The response is written to the debug logger through processRequest's logResult
     * flag.
     */
    protected void sendCarPhotos(@Nullable final String carId, @Nullable final CarCondition carCondition,
                                 final List<Uri> photoUriList, @NonNull final ResponseCallback<UserData> responseCallback,
                                 boolean isSelfie) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(responseCallback);
            // Starts as "" rather than null, so TextUtils.isEmpty below covers both the
            // no-condition case and an empty serialization.
            String carConditionJson = "";
            if (carCondition != null) {
                carConditionJson = new Gson().toJson(carCondition);
            }
            // carId is concatenated as given, with no encoding. Selfie uploads add
            // "&isSelfie=true", giving e.g. "/api/car/photo?carId=C7&isSelfie=true".
            String url = configRepository.getBaseUrl() + "/api/car/photo?carId=" + carId;
            if (isSelfie) {
                url += "&isSelfie=true";
            }
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            multipartBuilder.setType(MultipartBody.FORM);
            if (photoUriList != null) {
                addImages(multipartBuilder, photoUriList);
            }

            if (!TextUtils.isEmpty(carConditionJson)) {
                multipartBuilder.addFormDataPart("model", carConditionJson);
            }

            Request.Builder builder = newRequestBuilder(url);
            builder.method("POST", multipartBuilder.build());
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));

            String responseStr = processRequest(okHttpClient.newCall(builder.build()), responseCallback, true);

            if (responseStr != null) {
                Log.d("lanvavex", "sendCarPhotos: EXECUTED");
                try {
                    JSONObject userData = new JSONObject(responseStr);
                    JSONObject response = userData.optJSONObject("response");
                    // A 2xx reply can still be a business failure. When isSuccess is false or
                    // absent, userMessage is reported with status 0 so the caller can show it. For
                    // example, {"response":{"isSuccess":false,"userMessage":"X"}} yields
                    // onDataNotAvailable(0, "X").
                    if (response.optBoolean("isSuccess", false)) {
                        // optString returns the nested user object's JSON text, which Gson then
                        // parses. A missing "user" key gives "", for which Gson returns null, so
                        // onSuccess can receive null.
                        String userDataObjectString = userData.optString("user");
                        UserData userDataObject = CarTicketData.Companion.getGson().fromJson(userDataObjectString, UserData.class);
                        onSuccess(userDataObject, responseCallback);
                    } else {
                        String message = response.optString("userMessage", "");
                        onDataNotAvailable(0, message, responseCallback);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    onDataNotAvailable(1, "Error", responseCallback);
                }
            }
        });
    }

    /**
     * Parks the car through the booking flow with photos and coordinates but no condition, so the
     * model part is "{}". Both the request and the response are debug-logged.
     */
    @Override
    public void park(@Nullable final String carId, @Nullable final Coordinates coordinates,
                     @NonNull final ResponseCallback<CarBookingResponseData> responseCallback, @Nullable final List<Uri> photoUriList) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(responseCallback);

            makeBookingRequest(carId, true, "/api/park?", null, null,
                    photoUriList, coordinates, responseCallback);
        });
    }

    /**
     * Sounds the horn through the booking flow with no photos and no condition. logRequest is
     * false, so only the response is debug-logged; makeBookingRequestStr always asks
     * processRequest to log it.
     */
    @Override
    public void horn(@Nullable final String carId, @Nullable final Coordinates coordinates, @NonNull final ResponseCallback<CarBookingResponseData> responseCallback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(responseCallback);

            makeBookingRequest(carId, false, "/api/horn?", null, null,
                    null, coordinates, responseCallback);
        });
    }

    /**
     * Same shape as horn. The path has no "?", so makeBookingRequestStr opens the query itself:
     * coordinates 1.0, 2.0 and carId C7 give "/api/startEngine?lat=1.0&lon=2.0&carId=C7".
     */
    @Override
    public void startEngine(@Nullable final String carId, @Nullable final Coordinates coordinates, @NonNull final ResponseCallback<CarBookingResponseData> responseCallback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(responseCallback);

            makeBookingRequest(carId, false, "/api/startEngine", null, null,
                    null, coordinates, responseCallback);
        });
    }

    /**
     * Same shape as startEngine for the unlock path. Without coordinates and with carId C7, the
     * URL becomes "/api/unlock?carId=C7".
     */
    @Override
    public void unlock(@Nullable final String carId, @Nullable final Coordinates coordinates, @NonNull final ResponseCallback<CarBookingResponseData> responseCallback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(responseCallback);

            makeBookingRequest(carId, false, "/api/unlock", null, null,
                    null, coordinates, responseCallback);
        });
    }

    /**
     * Protected and non-final, so a subclass can override it. This version forwards every argument
     * unchanged to makeBookingRequestStr.
     */
    protected void makeBookingRequest(@Nullable final String carId, boolean logRequest, final String apiMethod, final String urlSuffix,
                                      final String carConditionJson, final List<Uri> photoUriList,
                                      @Nullable final Coordinates coordinates, @NonNull final ResponseCallback<CarBookingResponseData> responseCallback) {
        makeBookingRequestStr(carId, logRequest, apiMethod, urlSuffix, carConditionJson,
                photoUriList, coordinates, responseCallback);
    }


    /**
     * Builds and sends every booking-style request on the executor thread. It repeats the
     * connectivity check, since the state can change between queuing and running. The query is
     * assembled in order: path, suffix, coordinates, carId, choosing "?" or "&" by what the URL
     * already holds.
     */
    private void makeBookingRequestStr(@Nullable final String carId, boolean logRequest, final String apiMethod,
                                       final String urlSuffix, final String carConditionJson,
                                       final List<Uri> photoUriList, @Nullable final Coordinates coordinates,
                                       @NonNull final ResponseCallback<CarBookingResponseData> responseCallback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }
        // Separator rules differ. Coordinates add "?" when the URL has none yet, otherwise "&".
        // carId adds "?" when there is none, "&" only when some "=" is present, and nothing when
        // there is a "?" but no "=" yet. So the bare "/api/finishRent?" path with carId C7 becomes
        // "/api/finishRent?carId=C7", without "?&".
        String url = configRepository.getBaseUrl() + apiMethod;
        if (urlSuffix != null) url = url + urlSuffix;
        if (coordinates != null) {
            if (!url.contains("?")) url = url + "?";
            else {
                url = url + "&";
            }
            url = url + "lat=" + coordinates.latitude + "&lon=" + coordinates.longitude;
        }
        if (!TextUtils.isEmpty(carId)) {
            if (!url.contains("?")) url = url + "?";
            else if (url.contains("=")) url = url + "&";
            url = url + "carId=" + carId;
        }
        // Only the request URL and condition JSON are logged here. The response side is logged
        // inside processRequest, because this method always passes logResult true below.
        if (logRequest) {
            ApplicationDebugLogger.INSTANCE.logRequest(url, carConditionJson);
        }

        Request.Builder builder = newRequestBuilder(url);

        // OkHttp's MultipartBody.Builder.build throws when no part was added, so a model part is
        // always added, "{}" when there is no condition. This keeps horn, unlock and the other
        // photo-less commands valid.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        if (photoUriList != null)
            addImages(multipartBuilder, photoUriList);

        builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
        builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));

        if (carConditionJson != null) {
            multipartBuilder.addFormDataPart("model", carConditionJson);
        } else {
            multipartBuilder.addFormDataPart("model", "{}");
        }
        builder.method("POST", multipartBuilder.build());
        Request request = builder.build();

        String result = processRequest(okHttpClient.newCall(request), responseCallback, true);
        if (result != null) {
            // The body is mapped by CarBookingResponseData.Map. A body that is not a JSON object,
            // or a JSONException from the mapping, is reported as status 1 and logged to
            // analytics.
            try {
                CarBookingResponseData bookingResponseData;
                JSONObject jsonObject = new JSONObject(result);
                bookingResponseData = CarBookingResponseData.Map(jsonObject);
                Log.d("lanvavex", "CarBookingResponseMessage: " + bookingResponseData.userMessage);
                onSuccess(bookingResponseData, responseCallback);
            } catch (JSONException e) {
                e.printStackTrace();
                onDataNotAvailable(1, null, responseCallback);
                analyticAggregator.logException(e, "Error while trying parse bookingRequest response");
            }
        }
    }

    /**
     * GET of the available rates, parsed by Gson straight into AvailableRates.
     */
    @Override
    public void getRates(@NonNull final ResponseCallback<AvailableRates> responseCallback) {
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/api/rates");
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("GET", null);
            Request request = builder.build();

            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);
            if (responseStr != null) {
                try {
                    Gson gson = new GsonBuilder().create();
                    AvailableRates availableRates = gson.fromJson(responseStr, AvailableRates.class);
                    // Gson returns null for an empty body. Throwing a JSONException here routes
                    // that case into the same catch as a parse failure, which reports status 1.
                    if (availableRates != null) {
                        onSuccess(availableRates, responseCallback);
                    } else {
                        throw new JSONException("Cannot parse json rates json");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    onDataNotAvailable(1, null, responseCallback);
                    analyticAggregator.logException(e, "Error while trying parse personalData response");
                }
            }
        });
    }

    /**
     * Pages through the order history. page and count are always in the query, while each date
     * bound is added only when non-empty. For example, page 2, count 20 and only dateFrom D give
     * "/profile/orders?page=2&count=20&dateFrom=D". The reply is read as data.rows, each row
     * mapped by OrderShortInfoMapper in order.
     */
    @Override
    public void getOrders(
            final int orderCount,
            final int pageNumber,
            @NonNull final String orderDateFrom,
            @NonNull final String orderDateTo,
            @NonNull final ResponseCallback<List<OrderShortInfo>> responseCallback) {
        Utils.checkNonNull(responseCallback);
        Utils.checkNonNull(orderDateFrom);
        Utils.checkNonNull(orderDateTo);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            String url = configRepository.getBaseUrl() + "/profile/orders" + "?page=" + pageNumber + "&count=" + orderCount;
            if (!orderDateFrom.isEmpty()) url = url + "&dateFrom=" + orderDateFrom;
            if (!orderDateTo.isEmpty()) url = url + "&dateTo=" + orderDateTo;
            Request.Builder builder = newRequestBuilder(url);

            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("GET", null);
            Request request = builder.build();

            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);
            if (responseStr != null) {
                try {
                    List<OrderShortInfo> orders = new ArrayList<>();
                    JSONObject jsonObjectdata = new JSONObject(responseStr).optJSONObject("data");
                    JSONArray rowsArray = jsonObjectdata.optJSONArray("rows");
                    for (int i = 0; i < rowsArray.length(); i++) {
                        OrderShortInfo orderShortInfo = OrderShortInfoMapper.fromJson(rowsArray.optJSONObject(i));
                        orders.add(orderShortInfo);
                    }
                    Log.i("lanvavex", "Orders requested successful");
                    onSuccess(orders, responseCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onDataNotAvailable(1, null, responseCallback);
                    analyticAggregator.logException(e, "Error while trying parse OrderShortInfo response");
                }
            }
        });
    }

    /**
     * Fetches one order by the id appended to the path and parses it with BackendServiceKt's
     * shared Gson. No fields are checked here, so an empty body reaches the callback as null.
     */
    @Override
    public void getOrderDetails(@NonNull final String orderId, @NonNull final ResponseCallback<OrderDetails> responseCallback) {
        Utils.checkNonNull(orderId);
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/profile/orders/" + orderId);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("GET", null);
            Request request = builder.build();

            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);
            if (responseStr != null) {
                OrderDetails orderDetails = BackendServiceKt.Companion.getGson().fromJson(responseStr, OrderDetails.class);
                Log.i("lanvavex", "Order details requested successful");
                onSuccess(orderDetails, responseCallback);
            }
        });
    }

    /**
     * Lists cars from the "cars" array of the reply. Each element is read back as JSON text with
     * getString and parsed by the shared CarTicketData Gson; null results are skipped.
     */
    @Override
    public void getCars(@NonNull final ResponseCallback<List<CarData>> responseCallback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(responseCallback);

            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/api/cars");
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("GET", null);
            Request request = builder.build();


            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);
            if (responseStr != null) {
                try {
                    List<CarData> cars = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(responseStr);
                    JSONArray carsJsonArray = jsonObject.getJSONArray("cars");
                    if (carsJsonArray != null) {
                        for (int i = 0; i < carsJsonArray.length(); i++) {
                            String carDataString = carsJsonArray.getString(i);
                            CarData carData = CarTicketData.Companion.getGson().fromJson(carDataString, CarData.class);
                            if (carData != null) cars.add(carData);
                        }
                    } else {
                        Log.e("lanvavex", getClass().getSimpleName() + ": cars == null");
                    }
                    onSuccess(cars, responseCallback);
                } catch (Exception e) {
                    Log.e("lanvavex", String.valueOf(e.getMessage()));
                    onDataNotAvailable(1, null, responseCallback);
                    analyticAggregator.logException(e, "Error while trying parse Cars response");
                }
            }
        });
    }

    /**
     * The markers endpoint returns a top-level JSON array. Each element must be an object, since
     * getJSONObject throws otherwise, and is mapped by PlaceMapper. A failure on any element fails
     * the whole call with status 1.
     */
    @Override
    public void getPlaces(@NonNull final ResponseCallback<List<Place>> responseCallback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(responseCallback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/api/markers/");
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("GET", null);
            Request request = builder.build();
            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);

            if (responseStr != null) {
                try {
                    List<Place> places = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(responseStr);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Place place = PlaceMapper.fromJson(jsonArray.getJSONObject(i));
                        places.add(place);
                    }
                    Log.i("lanvavex", "Places requested successful");
                    onSuccess(places, responseCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onDataNotAvailable(1, null, responseCallback);
                    analyticAggregator.logException(e, "Error while trying parse Places response");
                }
            }
        });

    }

    /**
     * Fetches the zone definitions and parses them with BackendServiceKt's shared Gson.
     */
    @Override
    public void getZones(@NonNull final ResponseCallback<ZoneResponse> responseCallback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(responseCallback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/api/zones/");
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("GET", null);
            Request request = builder.build();

            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);
            if (responseStr != null) {
                ZoneResponse zoneResponse = BackendServiceKt.Companion.getGson().fromJson(responseStr, ZoneResponse.class);
                // Gson yields null for an empty body, so an empty ZoneResponse is substituted and
                // the callback receives an object.
                if (zoneResponse == null) zoneResponse = new ZoneResponse();
                Log.i("lanvavex", "Zone requested successful");
                onSuccess(zoneResponse, responseCallback);
            }
        });

    }

    /**
     * Reads the FuelStations array and maps each element with FuelStationData.Map, dropping null
     * results.
     */
    @Override
    public void getFuelstation(@NonNull final ResponseCallback<List<FuelStationData>> responseCallback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(responseCallback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/api/fuelstations/list");
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("GET", null);
            Request request = builder.build();

            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);
            if (responseStr != null) {
                try {
                    List<FuelStationData> fuelStationData = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(responseStr);
                    JSONArray carsJsonArray = jsonObject.getJSONArray("FuelStations");

                    if (carsJsonArray != null) {
                        for (int i = 0; i < carsJsonArray.length(); i++) {

                            // The explicit cast throws ClassCastException for a non-object
                            // element, and the broad catch below turns that into status 1.
                            JSONObject fuel = (JSONObject) carsJsonArray.get(i);

                            FuelStationData fuelData = FuelStationData.Map(fuel);
                            if (fuelData != null) fuelStationData.add(fuelData);
                        }
                    } else {
                        Log.e("lanvavex", getClass().getSimpleName() + ": cars == null");
                    }
                    onSuccess(fuelStationData, responseCallback);
                } catch (Exception e) {
                    Log.e("lanvavex", String.valueOf(e.getMessage()));
                    onDataNotAvailable(1, null, responseCallback);
                    analyticAggregator.logException(e, "Error while trying parse Cars response");
                }
            }
        });

    }

    /**
     * GET to the refueling endpoint with optional coordinates and the carId. The reply's
     * "response" object is serialized back to text and parsed by Gson into RefuelingInfo.
     */
    @Override
    public void startRefueling(@Nullable final String carId, @Nullable final Coordinates coordinates,
                               @NonNull final ResponseCallback<RefuelingInfo> responseCallback) {
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            // The path has no "?", so coordinates open the query and carId joins with "&".
            // Coordinates 1.0, 2.0 and carId C7 give
            // "/api/startRefueling/?lat=1.0&lon=2.0&carId=C7"; without coordinates,
            // "/api/startRefueling/?carId=C7".
            String url = configRepository.getBaseUrl() + "/api/startRefueling/";
            if (coordinates != null) {
                if (!url.contains("?")) url = url + "?";
                else {
                    url = url + "&";
                }
                url = url + "lat=" + coordinates.latitude + "&lon=" + coordinates.longitude;
            }

            url = url + (url.contains("?") ? "&" : "?") + "carId=" + carId;
            Request.Builder builder = newRequestBuilder(url);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("GET", null);
            Request request = builder.build();
            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);

            if (responseStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    JSONObject refuelobject = jsonObject.optJSONObject("response");

                    RefuelingInfo refuelingInfo = new Gson().fromJson(refuelobject.toString(), RefuelingInfo.class);

                    onSuccess(refuelingInfo, responseCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onDataNotAvailable(1, null, responseCallback);
                    analyticAggregator.logException(e, "Error while trying parse RefuelingInfo response");
                }
            }
        });
    }

    /**
     * Lists saved cards from the top-level "rows" array via BankCardMapper. A missing array or a
     * non-object row fails the call with status 1.
     */
    @Override
    public void getBankCards(@NonNull final ResponseCallback<List<BankCard>> responseCallback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(responseCallback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/profile/bankcards");
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("GET", null);
            Request request = builder.build();

            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);
            if (responseStr != null) {
                try {
                    List<BankCard> cardsList = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(responseStr);
                    JSONArray rowsArray = jsonObject.getJSONArray("rows");

                    for (int i = 0; i < rowsArray.length(); i++) {
                        BankCard bankCard = BankCardMapper.fromJson(rowsArray.getJSONObject(i));
                        cardsList.add(bankCard);
                    }
                    Log.i("lanvavex", "Bank cards requested successful");
                    onSuccess(cardsList, responseCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onDataNotAvailable(1, null, responseCallback);
                    analyticAggregator.logException(e, "Error while trying parse Places response");
                }
            }
        });
    }

    /**
     * Deletes a card by its mId using an HTTP DELETE without a body.
     */
    @Override
    public void removeBankCard(@NonNull final BankCard card, @NonNull final ResponseCallback<Boolean> responseCallback) {
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            String url = configRepository.getBaseUrl() + "/profile/card/" + card.mId;

            Request.Builder builder = newRequestBuilder(url);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("DELETE", null);
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), responseCallback);
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Any 2xx reply reaches onSuccess. The Boolean is true only when result is
                    // exactly "ok", case-sensitive, so {"result":"OK"} yields false rather than an
                    // error.
                    boolean isSuccess = jsonObject.optString("result").equals("ok");
                    onSuccess(isSuccess, responseCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onDataNotAvailable(1, null, responseCallback);
                    analyticAggregator.logException(e, "Error while trying parse API_REMOVE_CARD response");
                }

            }
        });
    }

    /**
     * Same result rule as removeBankCard. The card id goes both in the path and, raw, as the body
     * under the JSON media type, without being wrapped in a JSON object.
     */
    @Override
    public void makeBankCardDefault(@NonNull final BankCard card, @NonNull final ResponseCallback<Boolean> responseCallback) {
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            String url = configRepository.getBaseUrl() + "/profile/card/makedefault/" + card.mId;

            Request.Builder builder = newRequestBuilder(url);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_APP_JSON, card.mId));
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), responseCallback);
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean isSuccess = jsonObject.optString("result").equals("ok");
                    onSuccess(isSuccess, responseCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onDataNotAvailable(1, null, responseCallback);
                    analyticAggregator.logException(e, "Error while trying parse API_MAKE_CARD_DEFAULT response");
                }
            }
        });
    }

    /**
     * Posts an empty JSON-typed body. The request URL and the response are written to the debug
     * logger.
     */
    @Override
    public void makeZeroBalance(@NonNull ResponseCallback<Unit> responseCallback) {
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            String url = configRepository.getBaseUrl() + "/profile/makezerobalance";
            ApplicationDebugLogger.INSTANCE.logRequest(url);

            Request.Builder builder = newRequestBuilder(url);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_APP_JSON, ""));
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), responseCallback, true);
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String resultString = jsonObject.optString("result");
                    // Unlike the card calls, this check ignores case and a non-ok result is an
                    // error. {"result":"Ok"} or "OK" gives Unit, {"result":"Debt"} gives
                    // onDataNotAvailable(0, "Debt"), and a missing result gives status 0 with an
                    // empty message.
                    if (resultString.equalsIgnoreCase("Ok")) {
                        onSuccess(Unit.INSTANCE, responseCallback);
                    } else {
                        onDataNotAvailable(0, resultString, responseCallback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onDataNotAvailable(1, null, responseCallback);
                    analyticAggregator.logException(e, "Error while trying parse API_MAKE_ZERO_BALANCE response " + result);
                }
            }
        });
    }

    /**
     * Registers the push instance token, with DeviceOs fixed to Android, for the current session.
     */
    @Override
    public void registerPushToken(@NonNull String newToken, @NonNull final ResponseCallback<Unit> responseCallback) {
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            String url = configRepository.getBaseUrl() + "/firebase/iidtoken";
            Request.Builder builder = newRequestBuilder(url);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            JSONObject objectJson = new JSONObject();
            try {
                objectJson.put("InstanceId", newToken);
                objectJson.put("DeviceOs", "Android");
            } catch (JSONException e) {
                e.printStackTrace();
                analyticAggregator.logException(e, getClass().getSimpleName() + " Error when creating json token object");
                // This path calls the callback directly on the executor thread instead of through
                // onDataNotAvailable. unregisterPushToken does the same.
                responseCallback.onDataNotAvailable(1, null);
                return;
            }
            String jsonToken = objectJson.toString();
            RequestBody body = RequestBody.create(MEDIA_TYPE_APP_JSON, jsonToken);
            builder.method("POST", body);
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), responseCallback);
            if (result != null) {
                onSuccess(Unit.INSTANCE, responseCallback);
            }
        });
    }

    /**
     * Mirror of registerPushToken on the remove endpoint. The JSON body is built before the
     * request builder, so a JSON failure returns before any request exists.
     */
    @Override
    public void unregisterPushToken(@NonNull String token, @NonNull final ResponseCallback<Unit> responseCallback) {
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            String url = configRepository.getBaseUrl() + "/firebase/iidtoken/remove";
            JSONObject objectJson = new JSONObject();
            try {
                objectJson.put("InstanceId", token);
                objectJson.put("DeviceOs", "Android");
            } catch (JSONException e) {
                e.printStackTrace();
                analyticAggregator.logException(e, getClass().getSimpleName() + " Error when creating json token object");
                responseCallback.onDataNotAvailable(1, null);
                return;
            }

            RequestBody body = RequestBody.create(MEDIA_TYPE_APP_JSON, objectJson.toString());
            Request.Builder builder = newRequestBuilder(url);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", body);
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), responseCallback);
            if (result != null) {
                onSuccess(Unit.INSTANCE, responseCallback);
            }
        });
    }

    /**
     * Redeems a voucher code. A 2xx reply is read for balance and enrollBonuses as strings, each
     * "" when absent, and returned in a new VoucherActivationResult.
     */
    @Override
    public void activateVoucher(@NonNull String code, @NonNull final ResponseCallback<VoucherActivationResult> responseCallback) {
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            String url = configRepository.getBaseUrl() + "/voucher";
            Request.Builder builder = newRequestBuilder(url);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            // the code is quoted and escaped so it can't break out of the JSON string
            RequestBody body = RequestBody.create(MEDIA_TYPE_APP_JSON, "{code: " + JSONObject.quote(code) + "}");
            builder.method("POST", body);
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), responseCallback);
            if (result != null) {
                try {
                    VoucherActivationResult resultObject = new VoucherActivationResult();
                    JSONObject jsonObject = new JSONObject(result);
                    resultObject.mBalance = jsonObject.optString("balance");
                    resultObject.mEnrollBonuses = jsonObject.optString("enrollBonuses");
                    onSuccess(resultObject, responseCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onDataNotAvailable(1, null, responseCallback);
                    analyticAggregator.logException(e, "Error while trying parse API_VOUCHER response");
                }

            }
        });
    }

    /**
     * Requests branding settings, with the hash of the locally held translation table in the
     * query. A null parse result is reported as status 1 and written to the analytics log.
     */
    @Override
    public void getBrandingSettings(@NonNull final ResponseCallback<BrandingInfo> responseCallback) {

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(responseCallback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/branding/settings?translationTableHash=" + TranslationTable.INSTANCE.getTranslationTableHash());
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("GET", null);
            Request request = builder.build();

            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);
            if (responseStr != null) {
                BrandingInfo brandingInfo = BackendServiceKt.Companion.getGson().fromJson(responseStr, BrandingInfo.class);
                if (brandingInfo != null) {
                    Log.i("lanvavex", "Branding settings requested successful");
                    // When the reply carries a translation table, TranslationTable is replaced
                    // before onSuccess is posted, so the callback already sees the new data.
                    if (brandingInfo.getTranslationTable() != null) {
                        TranslationTable.INSTANCE.setData(brandingInfo.getTranslationTable());
                    }
                    onSuccess(brandingInfo, responseCallback);
                } else {
                    onDataNotAvailable(1, null, responseCallback);
                    analyticAggregator.writeLog("Error while trying parse BrandingInfo response");
                }
            }
        });
    }

    // Request to server for payment url
    @Override
    public void getPaymentUrl(@Nullable final Coordinates coordinates, @NonNull final ResponseCallback<String> responseCallback) {

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(responseCallback);
            // The base path already carries isMobile=true, so coordinates always join with "&",
            // e.g. "/payments/paymentUrl?isMobile=true&lat=1.0&lon=2.0". The raw response body is
            // passed to the callback unparsed.
            String url = configRepository.getBaseUrl() + "/payments/paymentUrl?isMobile=true";
            if (coordinates != null) {
                if (!url.contains("?")) url = url + "?";
                else {
                    url = url + "&";
                }
                url = url + "lat=" + coordinates.latitude + "&lon=" + coordinates.longitude;
            }
            Request.Builder builder = newRequestBuilder(url);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("GET", null);
            Request request = builder.build();

            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);
            if (responseStr != null) {
                onSuccess(responseStr, responseCallback);

            }
        });
    }


    // Request to server for captcha
    @Override
    public void getCaptcha(final ResponseCallback<CaptchaModel> modelResponseCallback) {
        // Fetches a captcha image without processRequest. Cookies from this response other than
        // captcha_key are not stored, and the body is not scanned for notifications.
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, modelResponseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(modelResponseCallback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/captcha/image");
            String fcmToken = userSettingsRepository.getPushToken();
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));

            // The stored push token is sent as an extra header, on this request only.
            builder.addHeader("LanvaVex-FcmId", fcmToken);

            builder.method("GET", null);
            Request request = builder.build();

            try {
                Response response = okHttpClient.newCall(request).execute();
                // The whole body is read as bytes before the status check. A non-2xx reply reports
                // status 2, and any exception reports status 1.
                byte[] captchaData = response.body().bytes();
                String key = "";

                if (response.isSuccessful()) {
                    List<String> cookies = response.headers("Set-Cookie");
                    for (String s : cookies) {
                        // Extracts the captcha key. "captcha_key=K1; Path=/" splits on "=" into
                        // "captcha_key", "K1; Path" and "/", and the text before ";" gives "K1".
                        // If several captcha_key cookies arrive, the last one wins; with none, the
                        // key stays "".
                        String[] cookieSplit = s.split("=");
                        if ((cookieSplit.length > 0) && "captcha_key".equals(cookieSplit[0])) {
                            key = cookieSplit[1].split(";")[0].trim();
                        }
                    }
                    CaptchaModel model = new CaptchaModel(key, captchaData);
                    onSuccess(model, modelResponseCallback);
                } else {
                    onDataNotAvailable(2, null, modelResponseCallback);
                }

            } catch (Exception e) {
                e.printStackTrace();
                onDataNotAvailable(1, null, modelResponseCallback);
            }
        });
    }


    /**
     * Convenience overload that does not write the response to the debug logger.
     */
    private String processRequest(final Call call, final ResponseCallback responseCallback) {
        return processRequest(call, responseCallback, false);
    }

    /**
     * Executes a call synchronously on the current thread and returns the body only for a 2xx
     * status. For every other outcome it reports the failure itself and returns null. For a
     * non-2xx reply with a body: a JSON "message" on 403 gives status 2 with that message, and a
     * message on any code other than 401, 403 and 423 gives status 0. No message, or a 401 or 423,
     * gives status 2 without one, and a body that is not JSON gives 1. An empty non-2xx body gives
     * 2, and a network or I/O exception gives 1.
     */
    protected String processRequest(final Call call, final ResponseCallback responseCallback, boolean logResult) {
        Response response = null;
        String result = null;
        String url = call.request().url().encodedPath();

        try {
            Log.i("lanvavex", getClass().getSimpleName() + " process request to network: " + call.request().url().encodedPath());

            response = call.execute();
            String responseBody = response.body().string();
            if (logResult) {
                ApplicationDebugLogger.INSTANCE.logResponse(call.request().url().toString(), response.code(), responseBody);
            }
            // Cookies are harvested from every response, failed ones included, before the status
            // is checked, so a sessid set on an error reply is still stored. "sessid=S2; Path=/"
            // stores "S2"; registrationSession is taken the same way.
            List<String> cookies = response.headers("Set-Cookie");
            for (String s : cookies) {
                String[] cookieSplit = s.split("=");
                if (cookieSplit.length > 0) {
                    if ("sessid".equals(cookieSplit[0])) {
                        try {
                            String sessId = cookieSplit[1].split(";")[0].trim();               // !!! call it earlier than userSettingsRepository.setSessionId(sessId);
                            // When the session id changes, the signup-chat flag is reset. The
                            // comparison must read the stored id before setSessionId overwrites
                            // it, or the two would always match.
                            if (!sessId.equals(userSettingsRepository.getSessionId())) {
                                userSettingsRepository.setIsSignupChatInProgress(false);
                            }
                            userSettingsRepository.setSessionId(sessId);
                        } catch (Exception e) {
                            // A cookie with nothing after "=" splits into one element, so the
                            // index throws. That is caught and logged here, and the remaining
                            // cookies and the response are still processed.
                            Log.e("lanvavex", String.valueOf(e.getMessage()));
                            analyticAggregator.logException(e, "Error while trying userSettingsRepository.setSessionId() after " + url);
                        }
                    } else if ("registrationSession".equals(cookieSplit[0])) {
                        try {
                            String registrationSession = cookieSplit[1].split(";")[0].trim();
                            userSettingsRepository.setRegistrationSession(registrationSession);
                        } catch (Exception e) {
                            Log.e("lanvavex", String.valueOf(e.getMessage()));
                            analyticAggregator.logException(e, "Error while trying userSettingsRepository.setRegistrationSession() after " + url);
                        }
                    }
                }
            }
            if (response.isSuccessful()) {
                result = responseBody;
            } else if (!TextUtils.isEmpty(responseBody)) {
                try {
                    String message = new JSONObject(responseBody).optString("message");
                    Log.d("lanvavex", "Response message " + message);
                    if (!TextUtils.isEmpty(message) && response.code() == 403) {
                        onDataNotAvailable(2, message, responseCallback);
                    } else if (!TextUtils.isEmpty(message) && response.code() != 401 && response.code() != 403 && response.code() != 423) {
                        onDataNotAvailable(0, message, responseCallback);
                    } else {
                        onDataNotAvailable(2, null, responseCallback);
                    }
                } catch (Exception e) {
                    Log.e("lanvavex", String.valueOf(e.getMessage()));
                    onDataNotAvailable(1, null, responseCallback);
                }

            } else {
                onDataNotAvailable(2, null, responseCallback);
            }
        } catch (Exception e) {
            Log.w("lanvavex", getClass().getSimpleName() + " Could not complete request to url '" + call.request().url().toString() + "': " + e.getMessage());
            onDataNotAvailable(1, null, responseCallback);
        }
        try {
            // After a 2xx reply, the body is scanned for user.notifications. Each entry with a
            // non-empty message and notificationType "ShowPopup" is opened with ShowUrlService on
            // MapActivity.mapActivity.
            if (!TextUtils.isEmpty(result)) {

                JSONObject jsonData = new JSONObject(result).optJSONObject("user");
                if (jsonData != null) {
                    JSONArray array = jsonData.optJSONArray("notifications");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject notification = array.getJSONObject(i);
                            if (notification != null) {
                                String message = notification.getString("message");
                                if (!TextUtils.isEmpty(message)) {
                                    String notyType = notification.getString("notificationType");
                                    if ("ShowPopup".equals(notyType)) {
                                        ShowUrlService.showUrl(MapActivity.mapActivity, message);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors in the notification scan, such as a body that is not a JSON object or an
            // entry missing a key, are only logged. They stop the remaining notifications, but the
            // result is still returned.
            Log.e("lanvavex", String.valueOf(e.getMessage()));
        }
        return result;
    }

    /**
     * Posts success through networkExecutor.postOnUi instead of calling the callback on the worker
     * thread. data can be null when Gson met an empty body.
     */
    protected <T> void onSuccess(@Nullable final T data, final ResponseCallback<T> responseCallback) {
        networkExecutor.postOnUi(() -> responseCallback.onSuccess(data));
    }

    /**
     * Same hand-off for failures, using the status scheme described on the class.
     */
    protected void onDataNotAvailable(final int status, final String message, final ResponseCallback responseCallback) {
        networkExecutor.postOnUi(() -> responseCallback.onDataNotAvailable(status, message));
    }

    /**
     * Requests an inspection of one car with a POST of an empty text body. The URL always starts
     * its query with carId, so coordinates join with "&". As in getSessionData, a copy of the
     * client with a 10-second read timeout is used. The request and response are both
     * debug-logged, and the body goes to the String overload of CarBookingResponseData.Map.
     */
    @Override
    public void inspect(@NonNull String carId, @NonNull final ResponseCallback<CarBookingResponseData> responseCallback, @Nullable final Coordinates coordinates) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            String url = configRepository.getBaseUrl() + "/api/inspect?carId=" + carId;
            if (coordinates != null) {
                url += "&lat=" + coordinates.latitude + "&lon=" + coordinates.longitude;
            }
            ApplicationDebugLogger.INSTANCE.logRequest(url);

            Request.Builder builder = newRequestBuilder(url);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, ""));
            Request request = builder.build();

            OkHttpClient.Builder okBuilder = okHttpClient.newBuilder();
            okBuilder.readTimeout(10, TimeUnit.SECONDS);

            String result = processRequest(okBuilder.build().newCall(request), responseCallback, true);
            if (result != null) {
                onSuccess(CarBookingResponseData.Map(result), responseCallback);
            }
        });
    }

    /**
     * Toggles one rate multiplier by id. active becomes the literal "true" or "false" in the
     * query, e.g. "?rateMultiplierId=G&active=true". The reply is parsed directly as UserData.
     */
    @Override
    public void setMultiplier(@NonNull String multiplierGuid, final boolean active,
                              @NonNull final ResponseCallback<UserData> callback) {

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, callback);
            return;
        }

        networkExecutor.execute(() -> {
            final String activeStr = active ? "true" : "false";
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/api/switchRateMultiplierUsage?rateMultiplierId=" + multiplierGuid + "&active=" + activeStr);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, ""));
            final Request request = builder.build();
            final String result = processRequest(okHttpClient.newCall(request), callback);
            if (result != null) {
                onSuccess(CarTicketData.Companion.getGson().fromJson(result, UserData.class), callback);
            }
        });
    }

    /**
     * Same request shape as smsSignIn, phone and SMS code with the fixed appVersion and osType
     * query, but sent to the signin/import endpoint. The reply is parsed as SessionData, and any
     * new sessid is stored by processRequest.
     */
    @Override
    public void importDB(@NonNull String phoneNumber, @NonNull String smsCode,
                         @NonNull final ResponseCallback<SessionData> responseCallback) {
        Utils.checkNonNull(phoneNumber);
        Utils.checkNonNull(responseCallback);

        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback);
            return;
        }

        networkExecutor.execute(() -> {
            String url = configRepository.getBaseUrl() + "/profile/signin/import";
            String params = "?appVersion=5125&osType=android";
            String urlWithParams = url +params;

            JSONObject objectJson = new JSONObject();
            try {
                objectJson.put("PhoneNumber", phoneNumber);
                objectJson.put("SmsCode", smsCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Request.Builder builder = newRequestBuilder(urlWithParams);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_APP_JSON, objectJson.toString()));
            Request request = builder.build();

            String responseStr = processRequest(okHttpClient.newCall(request), responseCallback);
            if (responseStr != null) {
                SessionData sessionData = CarTicketData.Companion.getGson().fromJson(responseStr, SessionData.class);
                onSuccess(sessionData, responseCallback);
            }
        });
    }

    /**
     * The admin calls from here on share one shape: a POST of an empty text body to an admin
     * car-control path ending in carId, with the raw 2xx body passed to the callback unparsed.
     * This one adds the isAvaliable query value, which String.valueOf renders as "true" or
     * "false".
     */
    @Override
    public void adminSetCarAvailable(@NonNull String carId, boolean isAvailable, @NonNull final ResponseCallback<String> callback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, callback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(callback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/admin/car/control/changeAvaliability/" + carId + "?isAvaliable=" + String.valueOf(isAvailable));
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, ""));
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), callback);
            if (result != null) {
                onSuccess(result, callback);
            }
        });
    }

    /**
     * Posts to the admin lock action for carId; the callback receives the raw reply text.
     */
    @Override
    public void adminLock(@NonNull String carId, @NonNull final ResponseCallback<String> callback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, callback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(callback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/admin/car/control/lock/" + carId);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, ""));
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), callback);
            if (result != null) {
                onSuccess(result, callback);
            }
        });
    }

    /**
     * Posts to the admin unlock action for carId; the callback receives the raw reply text.
     */
    @Override
    public void adminUnlock(@NonNull String carId, @NonNull final ResponseCallback<String> callback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, callback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(callback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/admin/car/control/unlock/" + carId);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, ""));
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), callback);
            if (result != null) {
                onSuccess(result, callback);
            }
        });
    }

    /**
     * Posts to the admin immobilize action for carId; the callback receives the raw reply text.
     */
    @Override
    public void adminBlock(@NonNull String carId, @NonNull ResponseCallback<String> callback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, callback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(callback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/admin/car/control/immobilize/" + carId);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, ""));
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), callback);
            if (result != null) {
                onSuccess(result, callback);
            }
        });
    }

    /**
     * Posts to the admin mobilize action for carId; the callback receives the raw reply text.
     */
    @Override
    public void adminUnblock(@NonNull String carId, @NonNull ResponseCallback<String> callback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, callback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(callback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/admin/car/control/mobilize/" + carId);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, ""));
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), callback);
            if (result != null) {
                onSuccess(result, callback);
            }
        });
    }

    /**
     * Posts to the admin rent action for carId; the callback receives the raw reply text.
     */
    @Override
    public void adminSwitchToDrive(@NonNull String carId, @NonNull ResponseCallback<String> callback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, callback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(callback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/admin/car/control/rent/" + carId);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, ""));
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), callback);
            if (result != null) {
                onSuccess(result, callback);
            }
        });
    }

    /**
     * Posts to the admin park action for carId; the callback receives the raw reply text.
     */
    @Override
    public void adminSwitchToPark(@NonNull String carId, @NonNull ResponseCallback<String> callback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, callback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(callback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/admin/car/control/park/" + carId);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, ""));
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), callback);
            if (result != null) {
                onSuccess(result, callback);
            }
        });
    }

    /**
     * Posts to the admin finishRent action for carId. Unlike finishRent above, it sends no photos,
     * condition or coordinates.
     */
    @Override
    public void adminFinishOrder(@NonNull String carId, @NonNull ResponseCallback<String> callback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, callback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(callback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/admin/car/control/finishRent/" + carId);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, ""));
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), callback);
            if (result != null) {
                onSuccess(result, callback);
            }
        });
    }

    /**
     * Posts to the admin horn action for carId. Unlike horn above, the booking flow and its debug
     * logging are not used.
     */
    @Override
    public void adminBeep(@NonNull String carId, @NonNull ResponseCallback<String> callback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, callback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(callback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/admin/car/control/horn/" + carId);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, ""));
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), callback);
            if (result != null) {
                onSuccess(result, callback);
            }
        });
    }

    /**
     * Posts to the admin unlockBattery action for carId; the callback receives the raw reply text.
     */
    @Override
    public void adminUnlockBattery(@NonNull String carId, @NonNull ResponseCallback<String> callback) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, callback);
            return;
        }

        networkExecutor.execute(() -> {
            Utils.checkNonNull(callback);
            Request.Builder builder = newRequestBuilder(configRepository.getBaseUrl() + "/admin/car/control/unlockBattery/" + carId);
            builder.addHeader("Cookie", "sessid=" + userSettingsRepository.getSessionId());
            builder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
            builder.method("POST", RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, ""));
            Request request = builder.build();

            String result = processRequest(okHttpClient.newCall(request), callback);
            if (result != null) {
                onSuccess(result, callback);
            }
        });
    }

    @Override
    public void getCustomItemJson(@NonNull String id, @NonNull ResponseCallback<String> callback) {
        // do nothing
    }
}
