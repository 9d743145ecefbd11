// Stand-in for the Google Maps SDK (com.google.android.gms.maps), not the real library.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    int mapType = GoogleMap.MAP_TYPE_NORMAL;
    boolean compassEnabled = true;

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }
}
