/*
 * Declares the operations shared code runs on a ready map: camera reads and moves, padding,
 * gestures, listeners for map, marker, polygon and camera events, and adding shapes. Each added
 * shape is returned as a wrapper that can later be removed.
 */
package online.lanvavex.app.widgets.map.googleMapbox.factory;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import online.lanvavex.app.DataModels.Coordinates;

/**
 * A ready map of one implementation. Written in Java so that Kotlin callers read
 * {@code map.cameraPosition} while the implementations override {@code getCameraPosition()}.
 */
public interface MapWrapper {

    CameraPositionWrapper getCameraPosition();

    void animateCamera(CameraUpdateWrapper cameraUpdate);

    /**
     * durationMs is in milliseconds; the one-argument overload leaves the duration to the
     * implementation.
     */
    void animateCamera(CameraUpdateWrapper cameraUpdate, int durationMs);

    void setPadding(int left, int top, int right, int bottom);

    void enableMyLocation();

    void setOnMapClickListener(Function1<? super LatLngWrapper, Unit> listener);

    void setOnPolygonClickListener(Function1<? super PolygonKey, Unit> listener);

    /**
     * Returning true marks the click as handled, as MarkerClickListener does for city and fuel
     * station markers.
     */
    void setOnMarkerClickListener(Function1<? super MarkerWrapper, Boolean> listener);

    void setOnCameraIdleListener(Function0<Unit> listener);

    PolylineWrapper addPolyline(PolylineOptionsWrapper polylineOptionsWrapper);

    MarkerWrapper addMarker(MarkerOptionsWrapper markerOptionsWrapper);

    PolygonWrapper addPolygon(PolygonOptionsWrapper polygonOptionsWrapper);

    void setAllGesturesEnabled(boolean enabled);

    void setMapMoveListener(Function1<? super Coordinates, Unit> listener);
}
