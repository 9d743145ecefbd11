// Stand-in for the Google Maps SDK (com.google.android.gms.maps), not the real library.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compass = true;
    private boolean mapToolbar = true;
    private boolean myLocationButton = true;
    private boolean gestures = true;

    public boolean isCompassEnabled() { return compass; }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public boolean isMapToolbarEnabled() { return mapToolbar; }

    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }

    public boolean isMyLocationButtonEnabled() { return myLocationButton; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setAllGesturesEnabled(boolean enabled) { gestures = enabled; }

    /** Stand-in only: whether the user's gestures move the map. */
    public boolean areGesturesEnabled() { return gestures; }
}
