package online.lanvavex.app.widgets.map.vtm.marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.core.Tile;
import org.oscim.renderer.BucketRenderer;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.SymbolBucket;
import org.oscim.renderer.bucket.SymbolItem;
import org.oscim.utils.geom.GeometryUtils;

/**
 * Draws the items of a {@link MarkerLayer} as symbols at their points.
 */
public class MarkerRenderer extends BucketRenderer {

    protected static class InternalItem {
        MarkerInterface item;
        int index;
        /** Mercator position of the item's point, 0..1. */
        double px, py;
        /** Screen position relative to the map centre, in pixels. */
        float x, y;
        /** Screen y after the map rotation, for the drawing order. */
        float dy;
    }

    protected final MarkerSymbol mDefaultMarker;
    protected final MarkerLayer<? extends MarkerInterface> mMarkerLayer;
    protected final SymbolBucket mSymbolLayer = new SymbolBucket();
    private final float[] mBox = new float[8];
    private final Point mMapPoint = new Point();
    private boolean mUpdate;
    protected InternalItem[] mItems;

    public MarkerRenderer(MarkerLayer<? extends MarkerInterface> markerLayer, MarkerSymbol defaultSymbol) {
        mMarkerLayer = markerLayer;
        mDefaultMarker = defaultSymbol;
    }

    @Override
    public synchronized void update(GLViewport v) {
        if (!v.changed() && !mUpdate) {
            return;
        }
        mUpdate = false;
        buckets.clear();
        if (mItems == null || mItems.length == 0) {
            compile();
            return;
        }

        double scale = Tile.SIZE * v.pos.scale;
        // Half the world width in pixels: points further away are taken from the next world copy.
        long flip = (long) scale >> 1;
        mMarkerLayer.map().viewport().getMapExtents(mBox, 100);
        double angle = Math.toRadians(v.pos.bearing);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);

        List<InternalItem> visible = new ArrayList<>();
        for (InternalItem it : mItems) {
            it.x = (float) ((it.px - v.pos.x) * scale);
            it.y = (float) ((it.py - v.pos.y) * scale);
            if (it.x > flip) {
                it.x -= flip << 1;
            } else if (it.x < -flip) {
                it.x += flip << 1;
            }
            if (GeometryUtils.pointInPoly(it.x, it.y, mBox, 8, 0)) {
                it.dy = sin * it.x + cos * it.y;
                visible.add(it);
            }
        }
        if (visible.isEmpty()) {
            compile();
            return;
        }
        // Items lower on the screen are drawn later, on top of the ones above them.
        Collections.sort(visible, (a, b) -> Float.compare(a.dy, b.dy));

        mMapPosition.copy(v.pos);
        mMapPosition.bearing = -mMapPosition.bearing;
        addSymbols(visible);
        buckets.set(mSymbolLayer);
        buckets.prepare();
        compile();
    }

    /**
     * Adds the symbols of the visible items, in drawing order.
     */
    protected void addSymbols(List<InternalItem> visible) {
        for (InternalItem it : visible) {
            addSymbol(it.x, it.y, symbolOf(it.item));
        }
    }

    protected MarkerSymbol symbolOf(MarkerInterface item) {
        MarkerSymbol marker = item.getMarker();
        return marker != null ? marker : mDefaultMarker;
    }

    protected void addSymbol(float x, float y, MarkerSymbol marker) {
        SymbolItem s = SymbolItem.pool.get();
        s.set(x, y, marker.getBitmap(), true);
        s.offset = marker.getHotspot();
        mSymbolLayer.pushSymbol(s);
    }

    /**
     * Takes the layer's first {@code size} items.
     */
    protected void populate(int size) {
        InternalItem[] items = new InternalItem[size];
        for (int i = 0; i < size; i++) {
            InternalItem it = new InternalItem();
            it.item = mMarkerLayer.createItem(i);
            it.index = i;
            MercatorProjection.project(it.item.getPoint(), mMapPoint);
            it.px = mMapPoint.x;
            it.py = mMapPoint.y;
            items[i] = it;
        }
        synchronized (this) {
            mItems = items;
            mUpdate = true;
        }
    }

    /**
     * Redraws on the next frame.
     */
    public synchronized void update() {
        mUpdate = true;
    }
}
