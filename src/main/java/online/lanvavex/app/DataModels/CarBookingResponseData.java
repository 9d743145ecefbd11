/*
 * Turns the backend's answer to a car action into one flat object with public fields. The nested
 * response and the user are each optional, and anything absent keeps its default: false, null, or
 * an empty gallery list.
 */
package online.lanvavex.app.DataModels;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a car action (book, start, park, finish, inspect, …):
 * {result, response: {isSuccess, userMessage, paymentUrl, rentReport, galleryImages}, user}.
 */
public class CarBookingResponseData {

    /**
     * A single shared Gson instance parses the gallery list on every call.
     */
    public static Gson gson = new Gson();

    public UserData mUserData;
    public boolean isSuccess;
    public String userMessage;
    public String paymentUrl;
    public RentReport mRentReport;
    public List<GalleryImage> galleryImages = new ArrayList<>();

    public static CarBookingResponseData Map(JSONObject json) throws JSONException {
        CarBookingResponseData data = new CarBookingResponseData();
        JSONObject response = json.optJSONObject("response");
        if (response != null) {
            data.isSuccess = response.optBoolean("isSuccess");
            // isNull is checked first because optString turns a JSON null into the text "null";
            // this way a null or missing message stays a Java null, and paymentUrl below works the
            // same way.
            data.userMessage = response.isNull("userMessage") ? null : response.optString("userMessage");
            data.paymentUrl = response.isNull("paymentUrl") ? null : response.optString("paymentUrl");
            JSONObject rentReport = response.optJSONObject("rentReport");
            if (rentReport != null) {
                // The rent report is turned back into text and parsed by RentReport's own mapper.
                data.mRentReport = RentReport.Companion.map(rentReport.toString());
            }
            // Only an array value replaces the empty default list, so a missing key or a value
            // that is not an array leaves the list empty; getJSONArray cannot throw here because
            // the array was already found.
            if (response.optJSONArray("galleryImages") != null) {
                data.galleryImages = gson.fromJson(response.getJSONArray("galleryImages").toString(),
                        new TypeToken<List<GalleryImage>>() {}.getType());
            }
        }
        JSONObject user = json.optJSONObject("user");
        if (user != null) {
            // The user is parsed with CarTicketData's shared Gson, not with the gson field above.
            data.mUserData = CarTicketData.Companion.getGson().fromJson(user.toString(), UserData.class);
        }
        return data;
    }

    /** As Map(JSONObject); text that is not a JSON object gives an unsuccessful answer. */
    public static CarBookingResponseData Map(String json) {
        try {
            return Map(new JSONObject(json));
        } catch (JSONException e) {
            return new CarBookingResponseData();
        }
    }
}
