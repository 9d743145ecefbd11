package online.lanvavex.app.DataModels;

import com.google.gson.Gson;

/**
 * A rate paid by the minute. Amounts are in kopecks, distances in km.
 */
public class PerMinuteRateData extends RateData {
    public int DriveRate;
    public int ParkRate;
    public int BookRate;
    public int UnlockPrice;
    public int OverrunCostPerKm;
    public int RunIncluded;
    public String DriveRateFormmatted;
    public String ParkRateFormmatted;
    public String OverrunCostPerKmFormmatted;

    public static PerMinuteRateData Map(String json) {
        return new Gson().fromJson(json, PerMinuteRateData.class);
    }
}
