package online.lanvavex.app.widgets.map.vtm.marker;

import org.oscim.core.GeoPoint;

/**
 * A marker with a title and description at a point. Without a symbol of its own it is drawn with
 * the layer's default symbol.
 */
public class MarkerItem implements MarkerInterface {

    public final String title;
    public final String description;
    public final GeoPoint geoPoint;
    protected MarkerSymbol mMarker;

    public MarkerItem(String title, String description, GeoPoint geoPoint) {
        this.title = title;
        this.description = description;
        this.geoPoint = geoPoint;
    }

    @Override
    public MarkerSymbol getMarker() {
        return mMarker;
    }

    public void setMarker(MarkerSymbol marker) {
        mMarker = marker;
    }

    @Override
    public GeoPoint getPoint() {
        return geoPoint;
    }
}
