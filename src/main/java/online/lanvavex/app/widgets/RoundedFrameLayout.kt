/*
 * Clips its drawing to a rounded rectangle, with the corner radius taken from the dialog_corners
 * dimension.
 */
package online.lanvavex.app.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

import online.lanvavex.app.R

class RoundedFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        val radius = resources.getDimension(R.dimen.dialog_corners)
        val path = Path()
        // The path is rebuilt on every draw from the canvas's current clip bounds, which is why
        // the allocation warning is suppressed.
        path.addRoundRect(RectF(canvas.clipBounds), radius, radius, Path.Direction.CW)
        // The clip is applied before super.onDraw, so drawing that follows in this pass stays
        // inside the rounded shape.
        canvas.clipPath(path)

        super.onDraw(canvas)
    }

}
