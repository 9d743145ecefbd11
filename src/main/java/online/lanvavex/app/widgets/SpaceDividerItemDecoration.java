package online.lanvavex.app.widgets;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * Divider between list rows; the drawable set with setDrawable gives the space between them.
 */
public class SpaceDividerItemDecoration extends DividerItemDecoration {

    public SpaceDividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
