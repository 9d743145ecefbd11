/*
 * A fuel station for the map, built from JSON. Map requires both coordinates to be present, while
 * name and address are taken as optString returns them.
 */
package online.lanvavex.app.DataModels;

import org.json.JSONObject;

public class FuelStationData {
    public double lat;
    public double lon;
    public String name;
    public String address;

    /** null when the station has no position. */
    public static FuelStationData Map(JSONObject json) {
        if (!json.has("lat") || !json.has("lon")) {
            return null;
        }
        FuelStationData data = new FuelStationData();
        // has only checks that the key is present, so a lat or lon that is not a number becomes
        // NaN through optDouble.
        data.lat = json.optDouble("lat");
        data.lon = json.optDouble("lon");
        data.name = json.optString("name");
        data.address = json.optString("address");
        return data;
    }
}
