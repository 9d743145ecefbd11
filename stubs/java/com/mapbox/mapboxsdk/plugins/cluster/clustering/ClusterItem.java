// Stand-in for the Mapbox cluster plugin (com.mapbox.mapboxsdk.plugins.cluster.clustering), not the real library.
package com.mapbox.mapboxsdk.plugins.cluster.clustering;

import com.mapbox.mapboxsdk.geometry.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
