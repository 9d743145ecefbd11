// Stand-in for the Google Maps SDK (com.google.android.gms.maps), not the real library.
// Draws nothing: it holds one GoogleMap stand-in and hands it to getMapAsync callbacks on the main
// thread, as the SDK does once the map has loaded.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;

    public MapView(Context context) {
        this(context, new GoogleMapOptions());
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMap(this, options);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onMapReady(map);
            map.loaded();
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
