// Stand-in for the Google Maps SDK (com.google.android.gms.maps), not the real library.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private final PolylineOptions options;

    /** Stand-in only: made by GoogleMap.addPolyline, which passes its list of polylines. */
    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() { map.remove(this); }

    public List<LatLng> getPoints() { return options.getPoints(); }
}
