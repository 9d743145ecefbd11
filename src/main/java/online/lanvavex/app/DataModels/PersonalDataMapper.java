/*
 * Fills a PersonalData from one JSON object. Each of the five fields is read with optString, so a
 * missing key gives empty text rather than an exception.
 */
package online.lanvavex.app.DataModels;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalDataMapper {

    public static PersonalData fromJson(JSONObject json) throws JSONException {
        PersonalData data = new PersonalData();
        data.mName = json.optString("name");
        data.mSurname = json.optString("surname");
        data.mPatronymic = json.optString("patronymic");
        data.mEmail = json.optString("email");
        data.mMobilePhoneNumber = json.optString("mobilePhoneNumber");
        return data;
    }
}
