/*
 * Custom view that draws an image resource scaled to fit inside the view with its aspect ratio
 * kept and centred, then fills the two uncovered strips with a dim colour. setResource decodes the
 * bitmap, stores it with its ratio and requests a redraw. onDraw scales it once, on the first draw
 * after that, and reuses the scaled copy until the next setResource, so it keeps the view size
 * seen at that first draw.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import online.lanvavex.app.R

class OverlayView @JvmOverloads constructor (context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private val paint: Paint
    /**
     * Resource id, decoded bitmap and its width/height ratio; the id lets setResource skip
     * reloading the same image.
     */
    private var original: Triple<Int, Bitmap, Float>? = null
    /**
     * Bitmap fitted to the view; null until the first draw after setResource.
     */
    private var scaled: Bitmap? = null
    /**
     * The two dim strips, reused on every draw instead of being allocated in onDraw.
     */
    private val rect1 = Rect(0, 0, 0, 0)
    private val rect2 = Rect(0, 0, 0, 0)

    init {
        paint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.registrationCameraDim)
            style = Paint.Style.FILL
        }
    }

    fun setResource(resourceId: Int) {
        if (original?.first == resourceId) return
        // Recycle both old bitmaps to free their pixel memory, and clear scaled so onDraw rescales
        // the new image.
        original?.second?.recycle()
        original = null
        scaled?.recycle()
        scaled = null
        val bitmap = BitmapFactory.decodeResource(resources, resourceId)
        val ratio = bitmap.width.toFloat() / bitmap.height
        original = Triple(resourceId, bitmap, ratio)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (original == null) return
        // View ratio: for example, 1080x1920 gives 0.5625. An image with a larger ratio is fitted
        // to the full width, otherwise to the full height.
        val ratio = width.toFloat() / height
        val (_, original, aspectRatio) = original!!
        if (scaled == null) {
            // Fit the image into the view keeping its aspect ratio
            val (width, height) = if (aspectRatio > ratio) {
                // Wider image: a 2:1 image in a 1080x1920 view becomes 1080x540.
                val width = width
                Pair(width, (width / aspectRatio).toInt())
            } else {
                val height = height
                // Taller image: the height fills the view and the width follows the ratio.
                Pair((height * aspectRatio).toInt(), height)
            }
            scaled = Bitmap.createScaledBitmap(original, width, height, false)
            // createScaledBitmap can return its source when the size already matches, so the
            // source is recycled only when a new copy was made.
            if (original != scaled) {
                original.recycle()
            }
        }
        // Centre the image and dim the two areas left uncovered beside it
        val (left, top) = if (aspectRatio > ratio) {
            val left = 0
            // Continuing the example: top = (1920 - 540) / 2 = 690, so the strips cover rows 0 to
            // 690 and 1230 to 1920.
            val top = (height - scaled!!.height) / 2
            rect1.left = 0
            rect1.right = width
            rect1.top = 0
            rect1.bottom = top
            rect2.left = 0
            rect2.right = width
            rect2.top = top + scaled!!.height
            rect2.bottom = height
            Pair(left, top)
        } else {
            // Side margins for a taller image, and the strips fill the full height to the left and
            // right of it.
            val left = (width - scaled!!.width) / 2
            val top = 0
            rect1.left = 0
            rect1.right = left
            rect1.top = 0
            rect1.bottom = height
            rect2.left = left + scaled!!.width
            rect2.right = width
            rect2.top = 0
            rect2.bottom = height
            Pair(left, top)
        }
        canvas.drawBitmap(scaled!!, left.toFloat(), top.toFloat(), null)
        canvas.drawRect(rect1, paint)
        canvas.drawRect(rect2, paint)
    }
}
