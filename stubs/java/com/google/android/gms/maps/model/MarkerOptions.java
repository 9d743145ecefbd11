// Stand-in for the Google Maps SDK (com.google.android.gms.maps), not the real library.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private String snippet;
    private float zIndex;
    private float anchorU = 0.5f, anchorV = 1f;
    private boolean visible = true;

    /**
     * This stub accepts null, unlike the SDK, whose position throws IllegalArgumentException for a
     * null LatLng.
     */
    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

    public MarkerOptions title(String title) { this.title = title; return this; }

    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }

    public MarkerOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }

    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }

    public MarkerOptions visible(boolean visible) { this.visible = visible; return this; }

    public LatLng getPosition() { return position; }

    public BitmapDescriptor getIcon() { return icon; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    public float getZIndex() { return zIndex; }

    public float getAnchorU() { return anchorU; }

    public float getAnchorV() { return anchorV; }

    public boolean isVisible() { return visible; }
}
