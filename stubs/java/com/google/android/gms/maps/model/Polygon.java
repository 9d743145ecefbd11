// Stand-in for the Google Maps SDK (com.google.android.gms.maps), not the real library.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    private final List<Polygon> map;
    private final PolygonOptions options;
    private boolean clickable;

    /** Stand-in only: made by GoogleMap.addPolygon, which passes its list of polygons. */
    public Polygon(List<Polygon> map, PolygonOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() { map.remove(this); }

    public List<LatLng> getPoints() { return options.getPoints(); }

    public List<List<LatLng>> getHoles() { return options.getHoles(); }

    public int getFillColor() { return options.getFillColor(); }

    public int getStrokeColor() { return options.getStrokeColor(); }

    public boolean isClickable() { return clickable; }

    public void setClickable(boolean clickable) { this.clickable = clickable; }
}
