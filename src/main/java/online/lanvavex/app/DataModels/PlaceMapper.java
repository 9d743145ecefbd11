/*
 * Builds a Place from JSON. Both coordinates are required, and getDouble throws JSONException when
 * either is missing. A type name that is absent or unknown falls back to Unknown.
 */
package online.lanvavex.app.DataModels;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceMapper {

    public static Place fromJson(JSONObject json) throws JSONException {
        Place place = new Place();
        place.mLat = json.getDouble("lat");
        place.mLon = json.getDouble("lon");
        place.mName = json.optString("name");
        place.mDescription = json.optString("description");
        try {
            // valueOf is case-sensitive, so "parking" does not match Parking and becomes Unknown.
            place.mType = Place.PlaceType.valueOf(json.optString("type", "Unknown"));
        } catch (IllegalArgumentException e) {
            place.mType = Place.PlaceType.Unknown;
        }
        return place;
    }
}
