package online.lanvavex.app.widgets.map.vtm.marker;

import org.oscim.layers.Layer;
import org.oscim.map.Map;

/**
 * A layer that draws a set of items with their symbols. Subclasses hold the items; call
 * {@link #populate()} after changing them.
 *
 * @param <Item> the type of the items
 */
public abstract class MarkerLayer<Item extends MarkerInterface> extends Layer {

    protected final MarkerRenderer mMarkerRenderer;

    public MarkerLayer(Map map, MarkerRendererFactory rendererFactory) {
        super(map);
        mMarkerRenderer = rendererFactory.create(this);
        mRenderer = mMarkerRenderer;
    }

    public MarkerLayer(Map map, MarkerSymbol defaultSymbol) {
        super(map);
        mMarkerRenderer = new MarkerRenderer(this, defaultSymbol);
        mRenderer = mMarkerRenderer;
    }

    protected abstract Item createItem(int index);

    public abstract int size();

    /**
     * Hands the current items to the renderer.
     */
    public final synchronized void populate() {
        mMarkerRenderer.populate(size());
    }
}
