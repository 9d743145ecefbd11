// Stand-in for the Mapbox cluster plugin (com.mapbox.mapboxsdk.plugins.cluster.clustering), not the real library.
// Grid clustering: items whose screen positions at the current zoom fall into the same
// CELL_SIZE x CELL_SIZE cell form one cluster; the renderer turns clusters into map markers.
package com.mapbox.mapboxsdk.plugins.cluster.clustering;

import android.content.Context;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.cluster.clustering.view.DefaultClusterRenderer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManagerPlugin<T extends ClusterItem> {
    private static final double CELL_SIZE = 100; // in 512-px-tile map pixels

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final MapboxMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private double clusteredZoom = Double.NaN;

    public ClusterManagerPlugin(Context context, MapboxMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.clear();
        this.renderer = renderer;
        cluster();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    /** Re-clusters when the zoom has changed since the last clustering. */
    public void onCameraIdle() {
        if (map.getCameraPosition().zoom != clusteredZoom) cluster();
    }

    /** True when a cluster or item marker was clicked and its listener handled the click. */
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        T item = renderer.getClusterItem(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }

    /**
     * Builds the clusters and replaces the markers at once, on the thread that calls it. The
     * Mapbox plugin instead computes clusters on a background task with a distance-based algorithm
     * and renders them when that task finishes.
     */
    public void cluster() {
        clusteredZoom = map.getCameraPosition().zoom;
        double scale = 512 * Math.pow(2, clusteredZoom);
        Map<Long, List<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng p = item.getPosition();
            double x = (p.getLongitude() + 180) / 360 * scale;
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.getLatitude()))));
            double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
            long key = (long) Math.floor(x / CELL_SIZE) * 0x100000000L + (long) Math.floor(y / CELL_SIZE);
            cells.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
        }
        List<Cluster<T>> clusters = new ArrayList<>();
        for (List<T> cell : cells.values()) clusters.add(new GridCluster<>(cell));
        renderer.onClustersChanged(clusters);
    }

    private static final class GridCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> items;
        private final LatLng position;

        GridCluster(List<T> items) {
            this.items = Collections.unmodifiableList(items);
            double lat = 0, lng = 0;
            for (T item : items) {
                lat += item.getPosition().getLatitude();
                lng += item.getPosition().getLongitude();
            }
            position = new LatLng(lat / items.size(), lng / items.size());
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
