/*
 * Holds cluster rendering options and answers the callbacks of a CustomClusterRenderer that the
 * map factory builds with this object. Property initializers and init blocks run in declaration
 * order, so the renderer is created before density and iconGenerator are assigned. Cluster icons
 * are bitmaps of text drawn by an IconGenerator over either a drawable resource or a built ring
 * background.
 */
package online.lanvavex.app.widgets.map.googleMapbox

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape

import androidx.core.content.ContextCompat

import com.google.maps.android.ui.IconGenerator

import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.R
import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterManagerWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.CustomClusterRenderer
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapFactory
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerOptionsWrapper

import org.oscim.backend.canvas.Color

class ClusterRendererWrapper (
    private val isUseCustomColor: Boolean,
    private val isUseCustomIcons: Boolean,
    private val isCluster: Boolean,
    private val useAdvancedColor: Boolean,
    private val useDrawable: Boolean,
    context: Context,
    map: MapWrapper,
    clusterManager: ClusterManagerWrapper,
    private val mapFactory: MapFactory
)
{
    /**
     * This is only assigned when makeClusterBackground runs, which happens only when useDrawable
     * is false, so readers must check isInitialized.
     */
    private lateinit var coloredCircleBackground: ShapeDrawable
    private val iconGenerator: IconGenerator
    private val density: Float

    val customClusterRenderer: CustomClusterRenderer = mapFactory.newCustomClusterRenderer(context, map, clusterManager, this)

    init {
        // density is needed by makeClusterBackground()
        density = context.resources.displayMetrics.density

        iconGenerator = IconGenerator(LanvaVexApplication.instance)
        iconGenerator.setContentView(ClusterUtils.makeSquareTextView(LanvaVexApplication.instance))
        iconGenerator.setBackground(if (useDrawable) ContextCompat.getDrawable(LanvaVexApplication.instance, R.drawable.state_cluster) else makeClusterBackground())
    }

    /**
     * A fixed-color outer oval sits under an inner oval, and the inner layer is inset by 3 dp on
     * every side, leaving a ring around it. With density 1.5, strokeWidth is 4.5 truncated to 4
     * px.
     */
    private fun makeClusterBackground(): LayerDrawable {
        coloredCircleBackground = ShapeDrawable(OvalShape())
        val outline = ShapeDrawable(OvalShape())
        outline.paint.color = Color.get(255, 151, 1)
        val background = LayerDrawable(arrayOf<Drawable>(outline, coloredCircleBackground))
        val strokeWidth = (density * 3).toInt()
        background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth)
        return background
    }

    /**
     * When custom icons are off, markerOptions is left untouched. Otherwise the inner circle, if
     * it was built, is painted white before the text is rendered into a bitmap icon.
     */
    fun onBeforeClusterRendered(text: String, markerOptions: MarkerOptionsWrapper) {
        if (!isUseCustomIcons) return
        if (this::coloredCircleBackground.isInitialized) {
            coloredCircleBackground.paint.color = Color.WHITE
        }

        val icon = iconGenerator.makeIcon(text)
        markerOptions.icon(mapFactory.fromBitmap(icon))
    }

    /**
     * Clustering happens only when clustering is enabled and the caller's flag is true.
     */
    fun shouldRenderAsCluster(clusterSize: Boolean): Boolean {
        return isCluster && clusterSize
    }

    /**
     * useAdvancedColor takes priority over isUseCustomColor. When neither is set, the incoming
     * color is returned unchanged.
     */
    fun getColor(color: Int) : Int {
        var colorTmp = color
        if (useAdvancedColor) {
            colorTmp = ContextCompat.getColor(LanvaVexApplication.instance, R.color.advancedColor)
        } else if (isUseCustomColor) {
            colorTmp = ContextCompat.getColor(LanvaVexApplication.instance, R.color.colorPrimary)
        }

        return colorTmp
    }

    /**
     * The marker settings are copied from item into markerOptions.
     */
    fun onBeforeClusterItemRendered(item: MarkerOptionsWrapper, markerOptions: MarkerOptionsWrapper) {
        markerOptions.copyFrom(item)

    }
}
