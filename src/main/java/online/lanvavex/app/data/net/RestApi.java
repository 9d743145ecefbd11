/*
 * Declares the backend calls in two styles. Callback methods report through ResponseCallback:
 * onSuccess carries the data, and onDataNotAvailable carries a code and a message. The other
 * methods return an RxJava Single of BackendServiceKt.Result. The interface also holds the media
 * types for building request bodies. Parameters marked Nullable, such as coordinates, may be left
 * out by callers.
 */
package online.lanvavex.app.data.net;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import io.reactivex.Single;
import kotlin.Unit;
import okhttp3.MediaType;
import online.lanvavex.app.DataModels.AdvertisingRequest;
import online.lanvavex.app.DataModels.AvailableRates;
import online.lanvavex.app.DataModels.BankCard;
import online.lanvavex.app.DataModels.BuyTicketResponse;
import online.lanvavex.app.DataModels.CaptchaModel;
import online.lanvavex.app.DataModels.CarBookingResponseData;
import online.lanvavex.app.DataModels.CarCondition;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DataModels.Coordinates;
import online.lanvavex.app.DataModels.FuelStationData;
import online.lanvavex.app.DataModels.OrderDetails;
import online.lanvavex.app.DataModels.OrderShortInfo;
import online.lanvavex.app.DataModels.PersonalData;
import online.lanvavex.app.DataModels.Place;
import online.lanvavex.app.DataModels.PotentialClient;
import online.lanvavex.app.DataModels.RefuelingInfo;
import online.lanvavex.app.DataModels.RentByQrResponse;
import online.lanvavex.app.DataModels.SessionData;
import online.lanvavex.app.DataModels.SmsToken;
import online.lanvavex.app.DataModels.SwitchInsuranceResponse;
import online.lanvavex.app.DataModels.SwitchTariffResponse;
import online.lanvavex.app.DataModels.UserData;
import online.lanvavex.app.DataModels.VoucherActivationResult;
import online.lanvavex.app.DataModels.addbankcard.CardBody;
import online.lanvavex.app.DataModels.addbankcard.CardResponse;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.DataModels.chat.AnswerBody;
import online.lanvavex.app.DataModels.chat.AnswerResponse;
import online.lanvavex.app.DataModels.chat.ChatRegistrationResponse;
import online.lanvavex.app.DataModels.post3ds.Post3DsBody;
import online.lanvavex.app.DataModels.post3ds.Post3DsResponse;
import online.lanvavex.app.DataModels.radar.PutRadarResponse;
import online.lanvavex.app.DataModels.radar.UserCarRadar;
import online.lanvavex.app.DataModels.zones.ZoneResponse;
import online.lanvavex.app.presentation.view.RegistrationView;

/**
 * The backend API. BackendService and BackendServiceKt implement it.
 */
public interface RestApi {

    /**
     * MediaType.parse returns null for a malformed string, so these three literals must stay
     * valid. They cover JSON in UTF-8, JPEG photos and plain UTF-8 text.
     */
    MediaType MEDIA_TYPE_APP_JSON = MediaType.parse("application/json; charset=utf-8");
    MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
    MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain; charset=utf-8");

    /**
     * T is Unit for calls that return no data, and String for the admin calls and other calls that
     * return raw text.
     */
    interface ResponseCallback<T> {
        void onSuccess(T data);

        void onDataNotAvailable(int code, String message);
    }

    void getSessionData(@NonNull ResponseCallback<SessionData> responseCallback);

    /**
     * Success carries no data. SessionData comes only from getSessionData, signIn, smsSignIn and
     * importDB.
     */
    void signUp(@NonNull RegistrationView.RegistrationModel registrationModel, @NonNull ResponseCallback<Unit> responseCallback);

    void signIn(@NonNull String loginOrEmail, @NonNull String password, @NonNull ResponseCallback<SessionData> responseCallback);

    /**
     * captchaModel is nullable; a CaptchaModel can be obtained from getCaptcha.
     */
    void requestSmsToken(@NonNull String phoneNumber, @Nullable CaptchaModel captchaModel, @NonNull ResponseCallback<SmsToken> responseCallback);

    void smsSignIn(@NonNull String phoneNumber, @NonNull String smsCode, @NonNull ResponseCallback<SessionData> responseCallback);

    void getPersonalData(@NonNull ResponseCallback<PersonalData> responseCallback);

    void changePassword(@NonNull String newPassword, @NonNull ResponseCallback<Unit> responseCallback);

    void signout(@NonNull ResponseCallback<Unit> responseCallback);

    void registerPotentialClient(@NonNull PotentialClient client, @NonNull ResponseCallback<Unit> responseCallback);

    /**
     * The parameter order differs between calls. Here and in park the callback comes before the
     * photo list, but startRent takes the callback last.
     */
    void finishRent(@Nullable String carId, @Nullable CarCondition carCondition, @Nullable Coordinates coordinates,
                    @NonNull ResponseCallback<CarBookingResponseData> responseCallback, @Nullable List<Uri> photoUriList);

    /**
     * Unlike finishRent, carId, ratePackId, carCondition and photoUriList carry no nullability
     * annotation here.
     */
    void startRent(String carId, String ratePackId, CarCondition carCondition, List<Uri> photoUriList,
                   @Nullable Coordinates coordinates, @NonNull ResponseCallback<CarBookingResponseData> responseCallback);

    void sendCarPhotos(@Nullable String carId, @Nullable CarCondition carCondition, List<Uri> photoUriList,
                       @NonNull ResponseCallback<UserData> responseCallback);

    /**
     * Takes the same trailing callback and photo list as finishRent, but no CarCondition.
     */
    void park(@Nullable String carId, @Nullable Coordinates coordinates,
              @NonNull ResponseCallback<CarBookingResponseData> responseCallback, @Nullable List<Uri> photoUriList);

    /**
     * horn, startEngine and unlock share one shape: a car id, an optional position and a
     * CarBookingResponseData reply.
     */
    void horn(@Nullable String carId, @Nullable Coordinates coordinates, @NonNull ResponseCallback<CarBookingResponseData> responseCallback);

    void startEngine(@Nullable String carId, @Nullable Coordinates coordinates, @NonNull ResponseCallback<CarBookingResponseData> responseCallback);

    void unlock(@Nullable String carId, @Nullable Coordinates coordinates, @NonNull ResponseCallback<CarBookingResponseData> responseCallback);

    void getRates(@NonNull ResponseCallback<AvailableRates> responseCallback);

    /**
     * The date bounds are passed as strings, so their format must match what the implementation
     * sends on.
     */
    void getOrders(int orderCount, int pageNumber, @NonNull String orderDateFrom, @NonNull String orderDateTo,
                   @NonNull ResponseCallback<List<OrderShortInfo>> responseCallback);

    void getOrderDetails(@NonNull String orderId, @NonNull ResponseCallback<OrderDetails> responseCallback);

    /**
     * getCars, getPlaces and getFuelstation return whole lists with no filter or paging, while
     * getZones returns one ZoneResponse.
     */
    void getCars(@NonNull ResponseCallback<List<CarData>> responseCallback);

    void getPlaces(@NonNull ResponseCallback<List<Place>> responseCallback);

    void getZones(@NonNull ResponseCallback<ZoneResponse> responseCallback);

    void getFuelstation(@NonNull ResponseCallback<List<FuelStationData>> responseCallback);

    /**
     * Answers with RefuelingInfo rather than the booking response that the other car actions use.
     */
    void startRefueling(@Nullable String carId, @Nullable Coordinates coordinates, @NonNull ResponseCallback<RefuelingInfo> responseCallback);

    void getBankCards(@NonNull ResponseCallback<List<BankCard>> responseCallback);

    /**
     * removeBankCard and makeBankCardDefault take the whole BankCard, not just an id, and report a
     * Boolean.
     */
    void removeBankCard(@NonNull BankCard card, @NonNull ResponseCallback<Boolean> responseCallback);

    void makeBankCardDefault(@NonNull BankCard card, @NonNull ResponseCallback<Boolean> responseCallback);

    void makeZeroBalance(@NonNull ResponseCallback<Unit> responseCallback);

    void registerPushToken(@NonNull String newToken, @NonNull ResponseCallback<Unit> responseCallback);

    void unregisterPushToken(@NonNull String token, @NonNull ResponseCallback<Unit> responseCallback);

    void activateVoucher(@NonNull String code, @NonNull ResponseCallback<VoucherActivationResult> responseCallback);

    void getBrandingSettings(@NonNull ResponseCallback<BrandingInfo> responseCallback);

    /**
     * The payment address comes back as a plain String.
     */
    void getPaymentUrl(@Nullable Coordinates coordinates, @NonNull ResponseCallback<String> responseCallback);

    void getCaptcha(ResponseCallback<CaptchaModel> modelResponseCallback);

    /**
     * Here the callback comes before the coordinates, unlike in horn or unlock.
     */
    void inspect(@NonNull String carId, @NonNull ResponseCallback<CarBookingResponseData> responseCallback, @Nullable Coordinates coordinates);

    /**
     * setMultiplier and sendCarPhotos are the only callback calls that answer with UserData.
     */
    void setMultiplier(@NonNull String multiplierGuid, boolean active, @NonNull ResponseCallback<UserData> callback);

    /**
     * Takes the same phone number and SMS code pair as smsSignIn and also yields SessionData.
     */
    void importDB(@NonNull String phoneNumber, @NonNull String smsCode, @NonNull ResponseCallback<SessionData> responseCallback);

    /**
     * Every admin call takes a car id and reports a raw String; only adminSetCarAvailable adds a
     * flag.
     */
    void adminSetCarAvailable(@NonNull String carId, boolean isAvailable, @NonNull ResponseCallback<String> callback);

    void adminLock(@NonNull String carId, @NonNull ResponseCallback<String> callback);

    void adminUnlock(@NonNull String carId, @NonNull ResponseCallback<String> callback);

    void adminBlock(@NonNull String carId, @NonNull ResponseCallback<String> callback);

    void adminUnblock(@NonNull String carId, @NonNull ResponseCallback<String> callback);

    void adminSwitchToDrive(@NonNull String carId, @NonNull ResponseCallback<String> callback);

    void adminSwitchToPark(@NonNull String carId, @NonNull ResponseCallback<String> callback);

    void adminFinishOrder(@NonNull String carId, @NonNull ResponseCallback<String> callback);

    void adminBeep(@NonNull String carId, @NonNull ResponseCallback<String> callback);

    void adminUnlockBattery(@NonNull String carId, @NonNull ResponseCallback<String> callback);

    /**
     * The item arrives as raw JSON text, which the caller must parse itself.
     */
    void getCustomItemJson(@NonNull String id, @NonNull ResponseCallback<String> callback);

    /**
     * From here on, apart from bookCar, calls return a Single of BackendServiceKt.Result instead
     * of taking a callback. The body here is a nullable String.
     */
    Single<BackendServiceKt.Result<SwitchTariffResponse>> switchTariff(@Nullable String requestBody);

    /**
     * carId is required, while ticketId and userLocation may be null.
     */
    Single<BackendServiceKt.Result<BuyTicketResponse>> buyTicket(@NonNull String carId, @Nullable String ticketId, @Nullable Coordinates userLocation);

    Single<BackendServiceKt.Result<Unit>> sendAdvertising(@Nullable String userUid, @Nullable AdvertisingRequest request);

    Single<BackendServiceKt.Result<AvailableRates>> getRatesByCar(@Nullable String carId);

    Single<BackendServiceKt.Result<RentByQrResponse>> rentByQrCode(@NonNull String qrCode, @Nullable Coordinates userLocation);

    /**
     * The one callback-style call among the Single methods. organizationId, selectedRatePackId and
     * userLocation are optional.
     */
    void bookCar(@NonNull String carId, @NonNull String deviceId, @NonNull String osType, @Nullable Coordinates userLocation,
                 @Nullable String organizationId, @Nullable String selectedRatePackId,
                 @NonNull ResponseCallback<CarBookingResponseData> carBookingResponseCallback);

    Single<BackendServiceKt.Result<ChatRegistrationResponse>> getSignupConversation();

    /**
     * Images travel with the answer as a non-null list of BackendServiceKt.ImageData.
     */
    Single<BackendServiceKt.Result<AnswerResponse>> postSignupAnswer(@NonNull AnswerBody answerBody, @NonNull List<BackendServiceKt.ImageData> images);

    Single<BackendServiceKt.Result<UserData>> sendSelfie(@NonNull String carId, @NonNull Uri uri);

    /**
     * addBankCard and post3Ds take body objects rather than separate fields.
     */
    Single<BackendServiceKt.Result<CardResponse>> addBankCard(@NonNull CardBody cardBody);

    Single<BackendServiceKt.Result<Post3DsResponse>> post3Ds(@NonNull Post3DsBody cardBody);

    /**
     * putRadar and deleteRadar both answer with PutRadarResponse; deleteRadar needs only the radar
     * id.
     */
    Single<BackendServiceKt.Result<PutRadarResponse>> putRadar(@NonNull UserCarRadar.CarRadarParams carRadarParams);

    Single<BackendServiceKt.Result<PutRadarResponse>> deleteRadar(@NonNull String radarId);

    /**
     * Takes no arguments at all, unlike switchTariff, which takes a body.
     */
    Single<BackendServiceKt.Result<SwitchInsuranceResponse>> switchInsurance();
}
