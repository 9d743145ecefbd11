/*
 * Builds an OrderShortInfo from one JSON object and never throws, because every field is read with
 * an opt method.
 */
package online.lanvavex.app.DataModels;

import org.json.JSONObject;

public class OrderShortInfoMapper {

    public static OrderShortInfo fromJson(JSONObject json) {
        OrderShortInfo info = new OrderShortInfo();
        info.mOrderId = json.optString("orderId");
        info.mCarRegNumber = json.optString("carRegNumber");
        info.mBookDateTime = json.optString("bookDateTime");
        info.mEndDateTime = json.optString("endDateTime");
        info.mDuration = json.optString("duration");
        info.mTotalCost = json.optString("totalCost");
        // A missing or non-numeric totalRun becomes 0 metres instead of NaN.
        info.mTotalRun = json.optDouble("totalRun", 0);
        return info;
    }
}
