/*
 * A compound view that inflates a layout holding a title and a subtitle text view, then fills both
 * and a rounded solid background from XML attributes during construction. The public setters take
 * either a literal string or a string resource id, and each one looks up its text view by id on
 * every call.
 */
package online.lanvavex.app.widgets.CarCard

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import online.lanvavex.app.R

class TwoLineButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayoutCompat(context, attrs, defStyleAttr) {
    init {
        inflate(context, R.layout.two_lines_button, this)

        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.TwoLineButton,
            0, 0
        ).apply {
            try {
                // A missing attribute becomes an empty string rather than null, so the text view
                // is always cleared or set.
                setTitle(getString(R.styleable.TwoLineButton_title) ?: "")
                setSubtitle(getString(R.styleable.TwoLineButton_subtitle) ?: "")
                // Color and radius both default to 0, so with neither attribute set the background
                // is a fully transparent shape with square corners.
                setBackgroundCustom(
                    getColor(R.styleable.TwoLineButton_btnColor, 0),
                    getDimensionPixelSize(R.styleable.TwoLineButton_btnRadius, 0)
                )
            } finally {
                // Recycling in finally returns the TypedArray even if one of the setters throws.
                recycle()
            }
        }

    }

    private fun setBackgroundCustom(color: Int, radius: Int) {

        // RoundRectShape takes an x and a y radius for each of the four corners, so eight equal
        // values give even circular corners; for example, a radius of 12 px fills all eight slots
        // with 12f.
        val radiusArray = FloatArray(8) { radius.toFloat() }
        // With null inset and inner radii the shape is filled solid, with no hole.
        val roundedShape = RoundRectShape(radiusArray, null, null)
        val shape = ShapeDrawable(roundedShape)

        shape.paint.color = color
        background = shape
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.buttonTitleTextView).apply {
            text = title
        }
    }

    /**
     * The Int overload treats its argument as a string resource id, which TextView.setText
     * resolves.
     */
    fun setTitle(title: Int) {
        findViewById<TextView>(R.id.buttonTitleTextView).apply {
            setText(title)
        }
    }

    fun setSubtitle(subtitle: String) {
        findViewById<TextView>(R.id.buttonSubtitleTextView).apply {
            text = subtitle
        }
    }

    fun setSubtitle(subtitle: Int) {
        findViewById<TextView>(R.id.buttonSubtitleTextView).apply {
            setText(subtitle)
        }
    }
}
