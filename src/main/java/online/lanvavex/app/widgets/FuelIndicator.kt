package online.lanvavex.app.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import online.lanvavex.app.DataModels.CarData

/**
 * Base of the fuel/charge indicators of the car sheet. Subclasses inflate their cells into this
 * layout and show the level of the given car.
 */
abstract class FuelIndicator(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    LinearLayout(context, attrs, defStyleAttr) {

    abstract fun setCarData(carData: CarData)
}
