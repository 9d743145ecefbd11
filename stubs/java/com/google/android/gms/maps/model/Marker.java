// Stand-in for the Google Maps SDK (com.google.android.gms.maps), not the real library.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private String snippet;
    private final float zIndex;
    private boolean visible;
    private boolean infoWindowShown;
    private Object tag;

    /** Stand-in only: made by GoogleMap.addMarker, which passes its list of markers. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.getPosition();
        icon = options.getIcon();
        title = options.getTitle();
        snippet = options.getSnippet();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    public void remove() { map.remove(this); }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getSnippet() { return snippet; }

    public void setSnippet(String snippet) { this.snippet = snippet; }

    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    /** Stand-in only: the marker's image. */
    public BitmapDescriptor getIcon() { return icon; }

    public float getZIndex() { return zIndex; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    /**
     * This only records a state and nothing is displayed, unlike the SDK, which pops up an info
     * window. With a null title the state stays false.
     */
    public void showInfoWindow() { infoWindowShown = title != null; }

    public void hideInfoWindow() { infoWindowShown = false; }

    public boolean isInfoWindowShown() { return infoWindowShown; }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }
}
