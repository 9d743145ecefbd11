// Stand-in for the Mapbox cluster plugin (com.mapbox.mapboxsdk.plugins.cluster.clustering), not the real library.
package com.mapbox.mapboxsdk.plugins.cluster.clustering;

import com.mapbox.mapboxsdk.geometry.LatLng;
import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
