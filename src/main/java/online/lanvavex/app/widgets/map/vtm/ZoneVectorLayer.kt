/*
 * Keeps each zone polygon on the vector layer together with its Zone, so a tap or long press at a
 * screen point becomes the zone under it and is passed to onGestureListener. Adding and removing
 * go through addZone and remove, which keep the map and the drawn layer in step under the layer's
 * lock.
 */
package online.lanvavex.app.widgets.map.vtm

import online.lanvavex.app.DataModels.Zone
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.oscim.event.Gesture
import org.oscim.event.MotionEvent
import org.oscim.layers.vector.VectorLayer
import org.oscim.layers.vector.geometries.Drawable
import org.oscim.layers.vector.geometries.PolygonDrawable
import org.oscim.map.Map

/**
 * A vector layer of zone polygons that reports taps and long presses on a zone.
 */
class ZoneVectorLayer(map: Map) : VectorLayer(map) {

    interface OnGestureListener {
        fun onItemSingleTapUp(zone: Zone): Boolean

        fun onItemLongPress(zone: Zone): Boolean
    }

    var onGestureListener: OnGestureListener? = null

    private val zones = LinkedHashMap<Drawable, Zone>()
    private val geometryFactory = GeometryFactory()

    @Synchronized
    fun addZone(polygon: PolygonDrawable, zone: Zone) {
        zones[polygon] = zone
        add(polygon)
    }

    @Synchronized
    override fun remove(drawable: Drawable) {
        zones.remove(drawable)
        super.remove(drawable)
    }

    override fun onGesture(g: Gesture, e: MotionEvent): Boolean {
        val listener = onGestureListener ?: return false
        // With no listener, another kind of gesture, or a point outside every zone, the method
        // returns false and leaves the gesture to other layers.
        if (g !is Gesture.Tap && g !is Gesture.LongPress) return false
        val zone = zoneAt(e.x, e.y) ?: return false
        return if (g is Gesture.Tap) listener.onItemSingleTapUp(zone) else listener.onItemLongPress(zone)
    }

    /**
     * The zone under a screen point; of overlapping zones the last added, which is drawn on top.
     */
    @Synchronized
    private fun zoneAt(x: Float, y: Float): Zone? {
        val point = mMap.viewport().fromScreenPoint(x, y)
        // JTS points take x before y, so longitude comes first.
        val position = geometryFactory.createPoint(Coordinate(point.longitude, point.latitude))
        return zones.entries.lastOrNull { it.key.geometry.contains(position) }?.value
    }
}
