package online.lanvavex.app.widgets.map.vtm.marker;

import org.oscim.core.GeoPoint;

/**
 * An item of a {@link MarkerLayer}: a point and the symbol drawn there.
 */
public interface MarkerInterface {

    /**
     * @return the symbol, or null for the layer's default symbol
     */
    MarkerSymbol getMarker();

    GeoPoint getPoint();
}
