package online.lanvavex.app.DataModels;

/**
 * A point of interest shown on the map.
 */
public class Place {
    public double mLat;
    public double mLon;
    public String mName;
    public String mDescription;
    public PlaceType mType = PlaceType.Unknown;

    public enum PlaceType {
        Unknown, Location, Attraction, Parking, Refueling, Hotel
    }
}
