package online.lanvavex.app.widgets.map.vtm.marker;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.PointF;

/**
 * A marker bitmap and the place of the bitmap that sits on the marker's point.
 */
public class MarkerSymbol {

    public enum HotspotPlace {
        NONE, CENTER, BOTTOM_CENTER, TOP_CENTER, RIGHT_CENTER, LEFT_CENTER,
        UPPER_RIGHT_CORNER, LOWER_RIGHT_CORNER, UPPER_LEFT_CORNER, LOWER_LEFT_CORNER
    }

    final Bitmap mBitmap;
    /**
     * The hotspot as a fraction of the bitmap's width and height, from its top left corner.
     */
    final PointF mOffset;

    public MarkerSymbol(Bitmap bitmap, HotspotPlace hotspot) {
        mBitmap = bitmap;
        switch (hotspot) {
            case BOTTOM_CENTER: mOffset = new PointF(0.5f, 1); break;
            case TOP_CENTER: mOffset = new PointF(0.5f, 0); break;
            case RIGHT_CENTER: mOffset = new PointF(1, 0.5f); break;
            case LEFT_CENTER: mOffset = new PointF(0, 0.5f); break;
            case UPPER_RIGHT_CORNER: mOffset = new PointF(1, 0); break;
            case LOWER_RIGHT_CORNER: mOffset = new PointF(1, 1); break;
            case UPPER_LEFT_CORNER: mOffset = new PointF(0, 0); break;
            case LOWER_LEFT_CORNER: mOffset = new PointF(0, 1); break;
            default: mOffset = new PointF(0.5f, 0.5f);
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public PointF getHotspot() {
        return mOffset;
    }

    /**
     * @param dx the marker's point minus the touch, in screen pixels
     * @param dy likewise, downwards
     * @return whether the touch falls on the drawn bitmap
     */
    public boolean isInside(float dx, float dy) {
        int w = mBitmap.getWidth();
        int h = mBitmap.getHeight();
        float left = -w * mOffset.x;
        float top = -h * mOffset.y;
        return -dx >= left && -dx <= left + w && -dy >= top && -dy <= top + h;
    }
}
