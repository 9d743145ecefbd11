// Stand-in for the Google Maps SDK (com.google.android.gms.maps), not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    public static CameraUpdate zoomBy(float amount) {
        return new CameraUpdate((c, map) -> new CameraPosition(c.target, c.zoom + amount, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((c, map) -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((c, map) -> new CameraPosition(target, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((c, map) -> new CameraPosition(target, zoom, c.tilt, c.bearing));
    }

    /** The largest zoom at which the bounds, with padding pixels on each side, fit the map view. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((c, map) -> map.fit(bounds, padding, c));
    }
}
