package online.lanvavex.app.DataModels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The rates a car can be rented at.
 */
public class AvailableRates {
    @SerializedName("perMinuteRates")
    public ArrayList<PerMinuteRateData> mPerMinuteRates;

    @SerializedName("ratePacks")
    public ArrayList<RatePackData> mRatePacks;
}
