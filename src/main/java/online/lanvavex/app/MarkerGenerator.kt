/*
 * Builds map-marker bitmaps for cars, fuel stations and discount badges, and keeps them in one
 * shared LruCache keyed by descriptive strings. getMarkerBitmap asks getSignature for a key that
 * encodes every visual state, and renders a bitmap only when that key is missing. Technician users
 * get generated concentric circles, and all other users get a resource drawable that is scaled,
 * optionally rotated and optionally overlaid with a discount badge. All rendering goes through
 * getScaledBitmap, and insertions happen under cacheLocker. The key and the drawing branches must
 * change together, or one cached bitmap would be served for two different looks.
 */
package online.lanvavex.app

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.LruCache
import androidx.core.content.ContextCompat
import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.DataModels.OrderData
import online.lanvavex.app.data.repository.OrderState
import online.lanvavex.app.presentation.di.Injector

object MarkerGenerator {
    enum class CarState {
        NORMAL,
        SELECTED,
        RENTED
    }
    /**
     * sizeOf counts each entry in kilobytes, so this caps the total size of the bitmaps. For
     * example, a 256 MB heap gives 268435456 / 1024 / 8 = 32768 KB.
     */
    private val cacheSize = (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()
    /**
     * Marker, fuel-station and discount entries share this single cache, so under the KB cap they
     * can evict one another.
     */
    private val bitmaps = object : LruCache<String, Bitmap>(cacheSize) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
    internal val resources: Resources by lazy { LanvaVexApplication.instance.resources }
    /**
     * In getMarkerBitmap the caller's zoom is divided by this value, and bitmap dimensions are
     * then divided by the result, so a larger value gives a larger marker.
     */
    private val scale: Float by lazy{ resources.getInteger(R.integer.marker_scale_factor).toFloat() }
    /**
     * When true, discounted cars use dedicated drawables; when false, the plain drawable is used
     * and drawDiscount paints a badge over it.
     */
    private val separateDiscountDrawables: Boolean by lazy { resources.getBoolean(
        R.bool.separate_discount_drawables) }
    /**
     * This is not lazy, so resources are read when the object is first used.
     * LanvaVexApplication.instance must be set by then.
     */
    private val largeMarkersThreshold = resources.getInteger(R.integer.large_markers_threshold)
    /**
     * Serializes cache insertions, but the lookup before each lock runs outside it.
     */
    private val cacheLocker = Any()

    /**
     * Returns a cache key that changes whenever the drawn marker would change; getMarkerBitmap
     * appends the scale to it.
     */
    fun getSignature(carData: CarData, isSelected: Boolean, orderData: OrderData?, zoom: Double?): String {

        val sessionComponent = Injector.getInstance().provideSessionComponent()
        val userData = sessionComponent.sessionRepository.userData
        // Matching is case-insensitive and by substring, so an access level such as "Senior
        // Technician" also takes this branch. The technician key ignores zoom and transmission
        // type because technician markers do not depend on them.
        if(userData?.accessLevel?.toLowerCase()?.contains("technician") == true) {
            var id: String = "technician"
            // Only an explicit false counts as offline or inactive; null is treated like true.
            if(carData.isOnline == false)
                id += "_offline"
            else{
                if(carData.isActive == false)
                    id += "_inactive"
            }
            // An order in any stage other than these four adds no suffix.
            if(carData.order != null){
                if(carData.order?.orderStage == OrderState.Book)
                    id += "_book"
                else if(carData.order?.orderStage == OrderState.Inspect)
                    id += "_inspect"
                else if(carData.order?.orderStage == OrderState.Drive)
                    id += "_drive"
                else if(carData.order?.orderStage == OrderState.Park)
                    id += "_park"
            }

            var configComponent = Injector.getInstance().provideConfigComponent()
            var configRepository = configComponent.configRepository
            // A missing fuel level counts as 0 and so falls into the lowest band. For example,
            // with thresholds 25, 50 and 75, a level of 30 adds "_fuel_25-50" and a level of 75
            // adds "_fuel_75-100".
            val fuelLevel = carData.fuelLevel ?: 0
            if(fuelLevel < configRepository.technicianFuleLevelLow)
                id += "_fuel_0-25"
            else if(fuelLevel >= configRepository.technicianFuleLevelLow &&
                    fuelLevel < configRepository.technicianFuleLevelMedium)
                id += "_fuel_25-50"
            else if(fuelLevel >= configRepository.technicianFuleLevelMedium &&
                fuelLevel < configRepository.technicianFuleLevelHigh)
                id += "_fuel_50-75"
            else if(fuelLevel >= configRepository.technicianFuleLevelHigh)
                id += "_fuel_75-100"

            if (isSelected)
                id += "_selected"
            // Here orderData is the current user's own order for this car, which getMarkerBitmap
            // draws in red.
            if(orderData != null)
                id += "_rentedbyme"

            return id
        }

        // Large mode needs the two-sizes flag, a known map zoom, and a zoom above the threshold;
        // auto-scaling and rotation are only keyed in that mode.
        val isLarge = (resources.getBoolean(R.bool.two_sizes_of_markers) &&
                zoom != null && zoom > largeMarkersThreshold)
        val autoRotationStep = resources.getInteger(R.integer.rotation_step_degrees)
        // Rounds the azimuth to the nearest step, so nearby headings share one bitmap. For
        // example, with a step of 15 and an azimuth of 100: 100 / 15 = 6.67, which rounds to 7,
        // giving 105.
        val autoAzimuth = autoRotationStep * Math.round(
                carData.azimuth.toFloat() / resources.getInteger(R.integer.rotation_step_degrees)
        )
        // The pieces are appended in a fixed order, and the azimuth has no separator. For example,
        // a selected, discounted car in large mode with rotation on at map zoom 17.4 gives
        // transmissionType + "_selected_discount_large105_zoom17", with the last part present only
        // if auto-scaling is enabled.
        val id = carData.transmissionType.toString() + (if (isSelected) "_selected" else "") +
                (if (carData.hasDiscount) "_discount" else "") +
                (if (orderData != null) "_rented" else "") +
                (if (resources.getBoolean(R.bool.two_sizes_of_markers) &&
                    zoom != null && zoom > largeMarkersThreshold) "_large" else "") +
                (if (resources.getBoolean(R.bool.rotate_large_markers) &&
                    zoom != null && zoom > largeMarkersThreshold) autoAzimuth.toString() else "") +
                (if (zoom != null && resources.getBoolean(R.bool.auto_scale_large_markers) &&
                    isLarge) "_zoom" + zoom.toInt() else "")
        return id
    }

    /**
     * Returns the cached marker for this car and state, rendering and caching it first if it is
     * missing. The zoom argument sets the base size, and mapZoom drives large mode and
     * auto-scaling.
     */
    @SuppressWarnings("NewApi")
    fun getMarkerBitmap(context: Context, carData: CarData, zoom: Float, isSelected: Boolean, mapZoom: Double?): Bitmap {
        val sessionComponent = Injector.getInstance().provideSessionComponent()
        val userData = sessionComponent.sessionRepository.userData
        var isUserOrder: OrderData? = null

        val userOrders = userData?.orders
        if(userData != null && userOrders != null) {
            // Marks the car as rented by the user when any of the user's orders references this
            // car id; the first such order is used.
            val orderdata = userOrders.filter {
                it.car?.id == carData.id
            }
            isUserOrder = orderdata.firstOrNull()
        }
        // The scale is appended as a float, for example "_scale2.0", so each caller zoom gets its
        // own bitmap.
        val id = getSignature(carData,  isSelected, isUserOrder, mapZoom) + "_scale" + zoom
        // On a miss the bitmap is rebuilt and put under the lock, so two concurrent misses for the
        // same key both render and the later put wins.
        if (bitmaps.get(id) == null) {
            synchronized(cacheLocker) {

                val technicianMarkerSize = 50f
                // The fixed 50 px square is the technician canvas, and that path draws into it
                // directly.
                var markerBitmap = Bitmap.createBitmap(technicianMarkerSize.toInt(), technicianMarkerSize.toInt(), Bitmap.Config
                    .ARGB_8888)
                val isLarge = (resources.getBoolean(R.bool.two_sizes_of_markers) &&
                        mapZoom != null && mapZoom > largeMarkersThreshold)

                val accessLevel = userData?.accessLevel
                if (accessLevel != null && accessLevel.toLowerCase().contains("technician")) {
                    val canvas = Canvas(markerBitmap)
                    val p = Paint()

                    // technician markers keep the same size on every zoom level
                    if (isSelected) {
                        p.color = ContextCompat.getColor(context, R.color.technicianMarkerSelected)
                    } else {
                        if(isUserOrder != null){
                            p.color = ContextCompat.getColor(context, R.color.red)
                        }else
                            p.color = ContextCompat.getColor(context, R.color.technicianMarkerNotSelected)
                    }
                    // The outer disc of radius 25 shows selection, or red for the user's own
                    // order.
                    canvas.drawCircle((technicianMarkerSize / 2).toFloat(), (technicianMarkerSize / 2).toFloat(),
                        (technicianMarkerSize / 2).toFloat(), p)

                    var configComponent = Injector.getInstance().provideConfigComponent()
                    var configRepository = configComponent.configRepository
                    //next circle with 0.9 diameter
                    if(carData.isOnline == false)
                        p.color = ContextCompat.getColor(context, R.color.technicianMarkerOffline)
                    else{
                        if(carData.isActive == false)
                            p.color = ContextCompat.getColor(context, R.color.technicianMarkerOnlineInactive)
                        else {
                            if (carData.order != null) {
                                if(carData.order?.orderStage == OrderState.Book)
                                    p.color = ContextCompat.getColor(context, R.color.technicianMarkerBook)
                                else if(carData.order?.orderStage == OrderState.Inspect)
                                    p.color = ContextCompat.getColor(context, R.color.technicianMarkerInspect)
                                else if(carData.order?.orderStage == OrderState.Drive)
                                    p.color = ContextCompat.getColor(context, R.color.technicianMarkerDrive)
                                else if(carData.order?.orderStage == OrderState.Park)
                                    p.color = ContextCompat.getColor(context, R.color.technicianMarkerPark)
                            }
                            else {
                                p.color = ContextCompat.getColor(context, R.color.technicianMarkerOnlineActive)
                            }
                        }
                    }
                    canvas.drawCircle((technicianMarkerSize / 2).toFloat(), (technicianMarkerSize / 2).toFloat(),
                        (technicianMarkerSize * 0.45).toFloat(), p)

                    //internal circle with half the diameter, colored by fuel level
                    val fuelLevel = carData.fuelLevel ?: 0
                    // Uses the same bands as the key in getSignature, so the fuel part of the key
                    // and the inner color always agree.
                    if(fuelLevel < configRepository.technicianFuleLevelLow)
                        p.color = ContextCompat.getColor(context, R.color.technicianMarkerFuel0)
                    else if(fuelLevel >= configRepository.technicianFuleLevelLow &&
                        fuelLevel < configRepository.technicianFuleLevelMedium)
                        p.color = ContextCompat.getColor(context, R.color.technicianMarkerFuel25)
                    else if(fuelLevel >= configRepository.technicianFuleLevelMedium &&
                        fuelLevel < configRepository.technicianFuleLevelHigh)
                        p.color = ContextCompat.getColor(context, R.color.technicianMarkerFuel50)
                    else if(fuelLevel >= configRepository.technicianFuleLevelHigh)
                        p.color = ContextCompat.getColor(context, R.color.technicianMarkerFuel75)
                    canvas.drawCircle((technicianMarkerSize / 2).toFloat(), (technicianMarkerSize / 2).toFloat(),
                        (technicianMarkerSize * 0.25).toFloat(), p)
                } else {
                    // Chooses among 16 drawables by discount, selection, the user's own order, and
                    // size; the discount set is used only when separateDiscountDrawables is true.
                    val drawable = if (separateDiscountDrawables && carData.hasDiscount) {
                        if (isSelected)
                            if (isUserOrder != null)
                                if(isLarge) R.drawable.marker_rented_selected_discount_large else R.drawable.marker_rented_selected_discount
                            else
                                if(isLarge) R.drawable.marker_selected_discount_large else R.drawable.marker_selected_discount
                        else
                            if (isUserOrder != null)
                                if(isLarge) R.drawable.marker_rented_discount_large else R.drawable.marker_rented_discount
                            else
                                if(isLarge) R.drawable.marker_normal_discount_large else R.drawable.marker_normal_discount
                    } else {
                        if (isSelected)
                            if (isUserOrder != null)
                                if(isLarge) R.drawable.marker_rented_selected_large else R.drawable.marker_rented_selected
                            else
                                if(isLarge) R.drawable.marker_selected_large else R.drawable.marker_selected
                        else
                            if (isUserOrder != null)
                                if(isLarge) R.drawable.marker_rented_large else R.drawable.marker_rented
                            else
                                if(isLarge) R.drawable.marker_normal_large else R.drawable.marker_normal
                    }
                    // Rotation applies only to large markers with rotation enabled, using the same
                    // rounding as getSignature so the key and the image match.
                    val autoRotationStep = resources.getInteger(R.integer.rotation_step_degrees)
                    val autoAzimuth =
                        if(isLarge && resources.getBoolean(R.bool.rotate_large_markers))
                            autoRotationStep * Math.round(
                            carData.azimuth.toFloat() / resources.getInteger(R.integer.rotation_step_degrees)
                        ) else 0
                    // For example, with zoom 2 and scale 4 the factor is 0.5, so getScaledBitmap
                    // doubles the drawable's size.
                    var scaleFactor = zoom / scale
                    // The map zoom is clamped to the configured range, max first and then min, and
                    // larger zooms shrink the marker. For example, with a factor of 0.5, a speed
                    // of 36 and a clamped zoom of 18, the factor becomes 1.0.
                    if(resources.getBoolean(R.bool.auto_scale_large_markers) && isLarge &&
                        mapZoom != null){
                        var zoom = mapZoom.toFloat()
                        if(zoom > resources.getInteger(R.integer.auto_scale_max_zoom))
                            zoom = resources.getInteger(R.integer.auto_scale_max_zoom).toFloat()
                        if(zoom < resources.getInteger(R.integer.auto_scale_min_zoom))
                            zoom = resources.getInteger(R.integer.auto_scale_min_zoom).toFloat()
                        scaleFactor = (scaleFactor * resources.getInteger(R.integer.auto_scale_speed) / zoom)
                    }

                    markerBitmap = getScaledBitmap(context, drawable, scaleFactor, autoAzimuth.toFloat())
                    // Canvas needs a mutable bitmap, so a mutable ARGB_8888 copy receives the
                    // badge. The source is recycled only when the copy is a different object.
                    if (!separateDiscountDrawables && carData.hasDiscount) {
                        val uncompressed = markerBitmap.copy(Bitmap.Config.ARGB_8888, true)
                        if (uncompressed != markerBitmap) {
                            markerBitmap.recycle()
                        }
                        markerBitmap = uncompressed
                        val canvas = Canvas(markerBitmap)
                        drawDiscount(context, canvas, autoAzimuth.toFloat())
                    }
                }
                bitmaps.put(id, markerBitmap)
            }
        }
        // Reads back through the cache, so the result is whatever the latest put stored under this
        // key.
        return bitmaps.get(id)
    }

    fun getMarkerFuelStationBitmap(context: Context, zoom: Int): Bitmap {
        // The icon's dimensions are divided by 3 × zoom, so a higher zoom gives a smaller icon;
        // for example, zoom 2 divides them by 6.
        val fuelStationMarkerScale = 3f
        val id = "FuelStation_" + zoom
        // The key includes zoom, so each zoom gets a bitmap of its own size.
        if (bitmaps.get(id) == null) {
            synchronized(cacheLocker) {
                bitmaps.put(id, getScaledBitmap(context, R.drawable.ic_fuel, fuelStationMarkerScale * zoom, 0f))
            }
        }
        return bitmaps.get(id)
    }

    private fun getScaledBitmap(context: Context, drawable: Int, scaleFactor: Float, rotation: Float): Bitmap {
        var bitmap = BitmapFactory.decodeResource(context.resources, drawable)
        // A scaleFactor below 1 enlarges the image and one above 1 shrinks it; a factor of 0 or
        // less cannot give a valid size.
        val scaledWidth = (bitmap.width / scaleFactor).toInt()
        val scaledHeight = (bitmap.height / scaleFactor).toInt()
        var scaled = Bitmap.createScaledBitmap(
            bitmap,
            scaledWidth,
            scaledHeight,
            true
        )
        // createScaledBitmap can return its input unchanged, so the source is recycled only when a
        // new bitmap was made, which avoids freeing the result.
        if (scaled != bitmap) {
            bitmap.recycle()
        }
        bitmap = scaled
        val matrix = Matrix()
        matrix.setRotate(rotation)
        // A rotated bitmap's bounds grow to fit the turned image, so a non-zero rotation changes
        // the output size.
        scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
            matrix, true)
        if (scaled != bitmap) {
            bitmap.recycle()
        }
        return scaled!!
    }

    private fun drawDiscount(context: Context, canvas: Canvas, rotation: Float) {
        // The badge is shrunk by dividing its size by 6.7 and rotated by the same angle as the
        // marker, so it lines up with the rotated marker.
        val id = "discount_bitmap_" + rotation
        // The overlay is cached per rotation. Its scale of 6.7 is reused for every later marker.
        if (bitmaps.get(id) == null) {
            synchronized(cacheLocker) {
                bitmaps.put(id, getScaledBitmap(context, R.drawable.marker_discount, 6.7f, rotation))
            }
        }
        val discountBitmap = bitmaps.get(id)
        val matrix = Matrix()
        // An identity matrix draws the badge at the marker's top-left corner, at the badge's own
        // size.
        canvas.drawBitmap(discountBitmap, matrix, null)
    }
}
