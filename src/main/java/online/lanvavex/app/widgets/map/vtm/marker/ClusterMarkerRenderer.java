/*
 * Replaces plain marker drawing with grid clustering. On each redraw, the visible items (already
 * sorted by MarkerRenderer.update) are put into square screen cells. A lone item keeps its own
 * symbol, and a fuller cell is drawn as one circle at the average position of its items. Circle
 * bitmaps are cached per count, and the cluster size of each item is published for tap handling,
 * as in ExtendedClusterMarkerRenderer.isInCluster.
 */
package online.lanvavex.app.widgets.map.vtm.marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;

/**
 * Draws items that lie close together on the screen as one round cluster symbol showing their
 * number. The clusters are made again on every map move.
 */
public class ClusterMarkerRenderer extends MarkerRenderer {

    /**
     * The colours of the cluster symbol: the text and the circle.
     */
    public static class ClusterStyle {
        final int foreground;
        final int background;

        public ClusterStyle(int foreground, int background) {
            this.foreground = foreground;
            this.background = background;
        }
    }

    /** Items in one grid cell of this size, in dp, form a cluster. */
    private static final int GRID_SIZE_DP = 48;
    /**
     * The circle is 36 dp across, which is 72 px at scale 2, with a 14 dp label.
     */
    private static final int DIAMETER_DP = 36;
    private static final int TEXT_SIZE_DP = 14;

    private final ClusterStyle mStyle;
    private final Map<Integer, MarkerSymbol> mClusterSymbols = new HashMap<>();
    /** For each item index, the number of items drawn together with it (1 when alone). */
    protected volatile int[] mClusterSizes = new int[0];

    public ClusterMarkerRenderer(MarkerLayer<? extends MarkerInterface> markerLayer, MarkerSymbol defaultSymbol,
                                 ClusterStyle style) {
        super(markerLayer, defaultSymbol);
        mStyle = style;
    }

    @Override
    protected void addSymbols(List<InternalItem> visible) {
        float grid = GRID_SIZE_DP * CanvasAdapter.getScale();
        Map<Long, List<InternalItem>> cells = new LinkedHashMap<>();
        for (InternalItem it : visible) {
            // Cells are counted from the map centre. With a 96 px grid, an item at (100, -10)
            // falls in column 1, row -1. The row is masked to 32 bits so its sign does not spill
            // into the column bits.
            long key = ((long) Math.floor(it.x / grid) << 32) ^ ((long) Math.floor(it.y / grid) & 0xffffffffL);
            List<InternalItem> cell = cells.get(key);
            if (cell == null) {
                cell = new ArrayList<>();
                cells.put(key, cell);
            }
            cell.add(it);
        }
        // Items outside the view keep size 0 here, which isInCluster treats as not clustered.
        int[] sizes = new int[mItems.length];
        // Cells keep the order of their first item, so clusters follow the same top-to-bottom
        // drawing order.
        for (List<InternalItem> cell : cells.values()) {
            if (cell.size() == 1) {
                InternalItem it = cell.get(0);
                sizes[it.index] = 1;
                addSymbol(it.x, it.y, symbolOf(it.item));
                continue;
            }
            float x = 0, y = 0;
            for (InternalItem it : cell) {
                sizes[it.index] = cell.size();
                x += it.x;
                y += it.y;
            }
            addSymbol(x / cell.size(), y / cell.size(), clusterSymbol(cell.size()));
        }
        // The whole array is swapped in at once through the volatile field, so a tap on another
        // thread sees the sizes from one complete draw.
        mClusterSizes = sizes;
    }

    private MarkerSymbol clusterSymbol(int size) {
        // Each count's bitmap is drawn once and reused on later map moves.
        MarkerSymbol symbol = mClusterSymbols.get(size);
        if (symbol != null) {
            return symbol;
        }
        float scale = CanvasAdapter.getScale();
        int diameter = (int) (DIAMETER_DP * scale);
        Bitmap bitmap = CanvasAdapter.newBitmap(diameter, diameter, 0);
        Canvas canvas = CanvasAdapter.newCanvas();
        canvas.setBitmap(bitmap);

        Paint circle = CanvasAdapter.newPaint();
        circle.setStyle(Paint.Style.FILL);
        circle.setColor(mStyle.background);
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, circle);

        String text = String.valueOf(size);
        Paint label = CanvasAdapter.newPaint();
        label.setColor(mStyle.foreground);
        label.setTextSize(TEXT_SIZE_DP * scale);
        // The label is centred: with a 72 px circle and a 20 px text height, the baseline sits at
        // 46 px.
        canvas.drawText(text, (diameter - label.measureText(text)) / 2f,
                (diameter + label.getTextHeight(text)) / 2f, label);

        symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER);
        mClusterSymbols.put(size, symbol);
        return symbol;
    }
}
