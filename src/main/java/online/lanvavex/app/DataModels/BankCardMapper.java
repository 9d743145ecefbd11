/*
 * Builds a BankCard from one JSON object. The id is required, and getString throws JSONException
 * when it is missing. The other fields fall back to the opt defaults: empty text, 0 or false.
 */
package online.lanvavex.app.DataModels;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCardMapper {

    public static BankCard fromJson(JSONObject json) throws JSONException {
        BankCard card = new BankCard();
        card.mId = json.getString("id");
        card.mBankCardNumber = json.optString("bankCardNumber");
        card.mBankName = json.optString("bankName");
        card.mCardType = json.optInt("cardType");
        card.mIsDefaultCard = json.optBoolean("isDefaultCard");
        return card;
    }
}
