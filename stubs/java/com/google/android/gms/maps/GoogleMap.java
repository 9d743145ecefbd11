// Stand-in for the Google Maps SDK (com.google.android.gms.maps), not the real library.
// Draws nothing. It keeps the markers, polygons and polylines added to it, the camera (a Web
// Mercator view of the MapView's size, 256 dp per tile) and the listeners, and calls the listeners
// back as the SDK does: a camera update moves the camera at once, tells the move listener and then,
// on the main thread, the idle listener (also once when the map has loaded). A user's taps are
// made with performMarkerClick, performPolygonClick and performMapClick.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnMapClickListener { void onMapClick(LatLng latLng); }

    public interface OnPolygonClickListener { void onPolygonClick(Polygon polygon); }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnCameraMoveListener { void onCameraMove(); }

    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler main = new Handler(Looper.getMainLooper());
    final List<Marker> markers = new ArrayList<>();
    final List<Polygon> polygons = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private boolean idlePending;
    private boolean myLocationEnabled;
    private int mapType;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnPolygonClickListener polygonClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;

    GoogleMap(View view, GoogleMapOptions options) {
        this.view = view;
        this.mapType = options.mapType;
        uiSettings.setCompassEnabled(options.compassEnabled);
    }

    void loaded() {
        cameraIdleLater();
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public int getMapType() { return mapType; }

    public boolean setMapStyle(MapStyleOptions style) { return true; }

    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() { return new Projection(this, camera); }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition next = update.move.from(camera, this);
        camera = new CameraPosition(next.target, Math.max(2f, Math.min(21f, next.zoom)), next.tilt, next.bearing);
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
        if (callback != null) callback.onFinish();
        cameraIdleLater();
    }

    private void cameraIdleLater() {
        if (idlePending) return;
        idlePending = true;
        main.post(() -> {
            idlePending = false;
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    public void setPadding(int left, int top, int right, int bottom) {
    }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(polygons, options);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) { polygonClickListener = listener; }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) { cameraMoveListener = listener; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    /** Stand-in only: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    /** Stand-in only: the polygons on the map. */
    public List<Polygon> getPolygons() { return new ArrayList<>(polygons); }

    /** Stand-in only: the polylines on the map. */
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    /** Stand-in only: a user's tap on the marker. Unless the listener takes it, the camera centres on the marker. */
    public void performMarkerClick(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    /** Stand-in only: a user's tap on a clickable polygon. */
    public void performPolygonClick(Polygon polygon) {
        if (polygon.isClickable() && polygonClickListener != null) polygonClickListener.onPolygonClick(polygon);
    }

    /** Stand-in only: a user's tap on the map outside markers and polygons. */
    public void performMapClick(LatLng latLng) {
        if (mapClickListener != null) mapClickListener.onMapClick(latLng);
    }

    // Web Mercator: x and y of the whole world run from 0 to 1.
    static double x(double lng) { return (lng + 180) / 360; }

    static double y(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double lng(double x) { return x * 360 - 180; }

    static double lat(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))); }

    /** The view's size in pixels; before the first layout, the screen's. */
    Point size() {
        if (view.getWidth() > 0 && view.getHeight() > 0) return new Point(view.getWidth(), view.getHeight());
        return new Point(view.getResources().getDisplayMetrics().widthPixels, view.getResources().getDisplayMetrics().heightPixels);
    }

    /** The world's width in pixels at the zoom. */
    double worldPixels(double zoom) {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    CameraPosition fit(LatLngBounds bounds, int padding, CameraPosition current) {
        Point size = size();
        double west = x(bounds.southwest.longitude), east = x(bounds.northeast.longitude);
        double north = y(bounds.northeast.latitude), south = y(bounds.southwest.latitude);
        double density = view.getResources().getDisplayMetrics().density;
        double zoomX = Math.log(Math.max(1, size.x - 2 * padding) / (256 * density * Math.max(east - west, 1e-9))) / Math.log(2);
        double zoomY = Math.log(Math.max(1, size.y - 2 * padding) / (256 * density * Math.max(south - north, 1e-9))) / Math.log(2);
        LatLng center = new LatLng(lat((north + south) / 2), lng((west + east) / 2));
        return new CameraPosition(center, (float) Math.min(zoomX, zoomY), current.tilt, current.bearing);
    }
}
