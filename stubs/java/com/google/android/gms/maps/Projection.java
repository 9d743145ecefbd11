// Stand-in for the Google Maps SDK (com.google.android.gms.maps), not the real library.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Only the camera's target and zoom are used here; tilt and bearing are ignored, unlike the SDK,
 * whose projection follows the whole camera.
 */
public final class Projection {
    private final GoogleMap map;
    private final CameraPosition camera;

    Projection(GoogleMap map, CameraPosition camera) {
        this.map = map;
        this.camera = camera;
    }

    public LatLng fromScreenLocation(Point point) {
        Point size = map.size();
        double world = map.worldPixels(camera.zoom);
        double x = GoogleMap.x(camera.target.longitude) + (point.x - size.x / 2.0) / world;
        double y = GoogleMap.y(camera.target.latitude) + (point.y - size.y / 2.0) / world;
        return new LatLng(GoogleMap.lat(y), GoogleMap.lng(x));
    }

    public Point toScreenLocation(LatLng latLng) {
        Point size = map.size();
        double world = map.worldPixels(camera.zoom);
        return new Point((int) Math.round(size.x / 2.0 + (GoogleMap.x(latLng.longitude) - GoogleMap.x(camera.target.longitude)) * world),
                (int) Math.round(size.y / 2.0 + (GoogleMap.y(latLng.latitude) - GoogleMap.y(camera.target.latitude)) * world));
    }

    public VisibleRegion getVisibleRegion() {
        Point size = map.size();
        LatLng nearLeft = fromScreenLocation(new Point(0, size.y));
        LatLng nearRight = fromScreenLocation(new Point(size.x, size.y));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(size.x, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
