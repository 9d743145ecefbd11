package online.lanvavex.app.widgets.map.vtm.marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.oscim.backend.CanvasAdapter;
import org.oscim.core.Box;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.map.Map;
import org.oscim.map.Viewport;

/**
 * An ItemizedLayer holds a list of marker items and dispatches tap and
 * long-press gestures on them to an {@link OnItemGestureListener}.
 * Call <code>populate()</code> after changing the items.
 *
 * @param <Item> the type of the items to be put in the layer
 */
public class ItemizedLayer<Item extends MarkerInterface> extends MarkerLayer<Item> implements GestureListener {

    /**
     * The caller's list is used directly. Changing it from outside needs a populate() call
     * afterwards.
     */
    private final List<Item> mItemList;

    protected OnItemGestureListener<Item> mOnItemGestureListener;

    public interface OnItemGestureListener<T> {

        boolean onItemSingleTapUp(int index, T item);

        boolean onItemLongPress(int index, T item);

    }

    /**
     * @param map      the map
     * @param itemList the source of MarkerItems
     * @param rendererFactory renderer factory
     * @param listener receive events when an item in the list has been clicked or long pressed
     */
    public ItemizedLayer(Map map, List<Item> itemList, MarkerRendererFactory rendererFactory,
                         OnItemGestureListener<Item> listener) {
        super(map, rendererFactory);
        mItemList = itemList;
        mOnItemGestureListener = listener;
        // Populating here lets the renderer see items already in the list.
        populate();
    }

    public ItemizedLayer(Map map, List<Item> itemList, MarkerSymbol defaultMarker,
                         OnItemGestureListener<Item> listener) {
        super(map, defaultMarker);
        mItemList = itemList;
        mOnItemGestureListener = listener;
        populate();
    }

    public ItemizedLayer(Map map, MarkerSymbol defaultMarker) {
        // Without a listener, taps and long presses are never consumed.
        this(map, new ArrayList<Item>(), defaultMarker, null);
    }

    @Override
    protected Item createItem(int i) {
        return mItemList.get(i);
    }

    @Override
    public int size() {
        return mItemList.size();
    }

    /**
     * Add an item to the end of the item list
     *
     * @param item the item to add
     *
     * @return true if the list changed
     */
    public boolean addItem(Item item) {
        // populate() follows every change so the renderer picks up the new item set.
        boolean wasAdded = mItemList.add(item);
        populate();
        return wasAdded;
    }

    /**
     * Add multiple items to the end of the item list
     *
     * @param items the collection of items to add
     *
     * @return true if the list changed
     */
    public boolean addItems(Collection<Item> items) {
        boolean wasAdded = mItemList.addAll(items);
        populate();
        return wasAdded;
    }

    /**
     * Remove all items from the overlay
     */
    public void removeAllItems() {
        mItemList.clear();
        populate();
    }

    protected boolean onSingleTapUpHelper(int index, Item item) {
        return mOnItemGestureListener.onItemSingleTapUp(index, item);
    }

    private boolean onLongPressHelper(int index, Item item) {
        return mOnItemGestureListener.onItemLongPress(index, item);
    }

    private final ActiveItem mActiveItemSingleTap = new ActiveItem() {
        @Override
        public boolean run(int index) {
            // Returning false leaves the gesture to other layers.
            if (mOnItemGestureListener == null) {
                return false;
            }
            return onSingleTapUpHelper(index, mItemList.get(index));
        }
    };

    private final ActiveItem mActiveItemLongPress = new ActiveItem() {
        @Override
        public boolean run(int index) {
            if (mOnItemGestureListener == null){
                return false;
            }
            return onLongPressHelper(index, mItemList.get(index));
        }
    };

    public interface ActiveItem {
        boolean run(int index);
    }

    /**
     * Reused for every item to avoid allocating a point per hit test.
     */
    private final Point mTmpPoint = new Point();

    /**
     * Runs the task for the lowest on-screen marker hit by the event, or,
     * if none is hit, for the nearest marker within the touch radius.
     */
    private boolean activateSelectedItems(MotionEvent event, ActiveItem task) {
        int size = mItemList.size();

        if (size == 0) {
            return false;
        }

        // Shifts touch coordinates to be relative to the map centre. This matches the points from
        // toScreenPoint below, so dx and dy are offsets from the touch.
        int x = (int) event.getX() - (mMap.getWidth() / 2);
        int y = (int) event.getY() - (mMap.getHeight() / 2);

        Viewport mapPosition = mMap.viewport();

        // The viewport box is widened by 128 and converted to the E6 mercator units the item
        // points use. Markers just outside the view can still be hit.
        Box box = mapPosition.getBBox(null, 128);
        box.map2mercator();
        box.scale(1E6);

        // Compared against squared offsets, so this is a squared radius. At scale 2 it is 800,
        // about 28 units.
        double distance = CanvasAdapter.getScale() * 400.0F;

        double currentMaxY = -Double.MAX_VALUE;
        int currentIndex = -1;
        int currentIndexUnscaled = -1;

        for (int i = 0; i < size; i++) {
            Item markerItem = mItemList.get(i);
            if (!box.contains(markerItem.getPoint().longitudeE6,
                    markerItem.getPoint().latitudeE6)) {
                continue;
            }

            mapPosition.toScreenPoint(markerItem.getPoint(), mTmpPoint);

            float dx = (float) (mTmpPoint.x - x);
            float dy = (float) (mTmpPoint.y - y);

            MarkerSymbol it = markerItem.getMarker();

            if (it == null) {
                it = mMarkerRenderer.mDefaultMarker;
            }
            // Among symbols containing the touch, the one with the greatest screen y wins, i.e.
            // the lowest on screen.
            if (it.isInside(dx, dy) && (mTmpPoint.y > currentMaxY)) {
                currentMaxY = mTmpPoint.y;
                currentIndex = i;
            }

            // The nearest-marker fallback is tracked only until a direct hit appears. Each
            // accepted candidate shrinks the radius, so later ones must be closer.
            if (currentIndex < 0) {
                double tmpDistance = dx * dx + dy * dy;
                if (tmpDistance > distance) {
                    continue;
                }
                distance = tmpDistance;
                currentIndexUnscaled = i;
            }
        }

        if (currentIndex < 0) {
            currentIndex = currentIndexUnscaled;
        }

        if (currentIndex >= 0) {
            // The map is redrawn only when the listener reports the item as handled.
            if (task.run(currentIndex)) {
                mMarkerRenderer.update();
                mMap.render();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        // Any gesture other than a tap or long press is not consumed.
        if (g instanceof Gesture.Tap) {
            return activateSelectedItems(e, mActiveItemSingleTap);

        } else if (g instanceof Gesture.LongPress) {
            return activateSelectedItems(e, mActiveItemLongPress);
        }

        return false;
    }
}
