package online.lanvavex.app.widgets.map.googleMapbox.factory

/**
 * A group of car markers drawn as one cluster.
 */
interface ClusterWrapper {
    val items: List<ClusterItemWrapper>
}
