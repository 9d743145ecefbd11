// Stand-in for the Mapbox cluster plugin (com.mapbox.mapboxsdk.plugins.cluster.clustering.view), not the real library.
// Shows each cluster as one round marker with its (bucketed) size, or its items as single markers.
package com.mapbox.mapboxsdk.plugins.cluster.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.cluster.clustering.Cluster;
import com.mapbox.mapboxsdk.plugins.cluster.clustering.ClusterItem;
import com.mapbox.mapboxsdk.plugins.cluster.clustering.ClusterManagerPlugin;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};
    /** Clusters of up to this many items are shown as single markers (as on the Google map path). */
    private static final int MIN_CLUSTER_SIZE = 4;

    private final Context context;
    private final MapboxMap map;
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
    private final Map<Marker, T> itemMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, MapboxMap map, ClusterManagerPlugin<T> clusterManager) {
        this.context = context;
        this.map = map;
    }

    /** Replaces the markers shown with those for the given clusters. */
    public void onClustersChanged(Collection<? extends Cluster<T>> clusters) {
        clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusterMarkers.put(map.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    itemMarkers.put(map.addMarker(options), item);
                }
            }
        }
    }

    /** Removes every marker this renderer added. */
    public void clear() {
        for (Marker marker : clusterMarkers.keySet()) map.removeMarker(marker);
        for (Marker marker : itemMarkers.keySet()) map.removeMarker(marker);
        clusterMarkers.clear();
        itemMarkers.clear();
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        if (item.getTitle() != null) markerOptions.title(item.getTitle());
        if (item.getSnippet() != null) markerOptions.snippet(item.getSnippet());
    }

    /** A circle in getColor(size) with the bucket text in white. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.max(1, (int) (40 * density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(getColor(cluster.getSize()));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3 * density, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getClusterText(getBucket(cluster)), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        markerOptions.icon(IconFactory.getInstance(context).fromBitmap(bitmap));
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > MIN_CLUSTER_SIZE;
    }

    /** From blue for small clusters towards red for large ones. */
    protected int getColor(int clusterSize) {
        float hue = 220f * (1f - Math.min(clusterSize, 300) / 300f);
        return Color.HSVToColor(new float[]{hue, 0.8f, 0.75f});
    }

    protected String getClusterText(int bucket) {
        return bucket < BUCKETS[0] ? String.valueOf(bucket) : bucket + "+";
    }

    /** The size itself below the first bucket, else the largest bucket not above the size. */
    protected int getBucket(Cluster<T> cluster) {
        int size = cluster.getSize();
        if (size <= BUCKETS[0]) return size;
        for (int i = BUCKETS.length - 1; i > 0; i--) {
            if (size >= BUCKETS[i]) return BUCKETS[i];
        }
        return BUCKETS[0];
    }
}
