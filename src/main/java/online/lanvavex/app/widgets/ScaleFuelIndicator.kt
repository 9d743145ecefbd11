/*
 * Shows the fuel or charge level as a vertical column of colored cells, with a bold percentage
 * label and a hint. The init block reads the cell count, starting percentage, warning threshold
 * and three colors from XML attributes, inflates the layout and adds cellCount plain views.
 * setCarData then updates the label, charging icon and hint, and recolors every cell from the
 * percentage. A null level shows n/a with all cells empty; an exception shows n/a and is logged
 * and reported.
 */
package online.lanvavex.app.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlinx.android.synthetic.main.fuel_indicator_scale.view.*
import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.R
import online.lanvavex.app.Utils
import online.lanvavex.app.presentation.di.ApplicationComponent
import online.lanvavex.app.presentation.di.Injector
import kotlin.math.ceil

class ScaleFuelIndicator(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
    FuelIndicator(context, attrs, defStyleAttr) {

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    private var cellCount = 0
    private var fuelPercentageValue = 0
    private var warningPercentageValue = 0

    private var cellEmptyColor = 0
    private var cellFullColor = 0
    private var cellWarningColor = 0

    /**
     * Index 0 is the bottom cell; setCarData colors the cells by this index.
     */
    private val cells: List<View>

    init {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.ScaleFuelIndicator)
        // With no attributes set: 8 cells, 100 percent and a 10 percent warning threshold.
        cellCount = attributes.getInt(R.styleable.ScaleFuelIndicator_cellCount, 8)
        fuelPercentageValue = attributes.getInt(R.styleable.ScaleFuelIndicator_percentage, 100)
        warningPercentageValue = attributes.getInt(R.styleable.ScaleFuelIndicator_warningPercentage, 10)

        cellEmptyColor = attributes.getInt(R.styleable.ScaleFuelIndicator_cell_empty_color, Color.GRAY)
        cellFullColor = attributes.getInt(R.styleable.ScaleFuelIndicator_cell_full_color, ContextCompat.getColor(context, R.color.colorAccent))
        cellWarningColor = attributes.getInt(R.styleable.ScaleFuelIndicator_cell_warning_color, Color.RED)

        attributes.recycle()

        View.inflate(context, R.layout.fuel_indicator_scale, this)

        findViewById<TextView>(R.id.fuelPercentage).typeface = Typeface.DEFAULT_BOLD
        findViewById<TextView>(R.id.hint).typeface = Typeface.DEFAULT_BOLD

        // The 10 is only the initial capacity; the list still grows to hold all cellCount cells.
        val cells: MutableList<View> = ArrayList(10)

        for (index in 0 until cellCount) {

            val cell = View(context)
            // Zero height with weight 1 makes every cell share the container height equally.
            val cellLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            cellLayoutParams.topMargin = Utils.pixelsFromDp(context, 1f).toInt()
            cell.layoutParams = cellLayoutParams
            cell.setBackgroundColor(cellEmptyColor)
            cells.add(cell)

        }

        this.cells = cells

        // The container is filled bottom-up, so the first cell ends up at the bottom
        for (cell in cells.reversed()) {
            findViewById<LinearLayout>(R.id.cellsContainer).addView(cell)
        }
    }

    /**
     * Colors the first ceil(level / cellPercentage) cells, using the warning color when that count
     * does not exceed the warning count.
     */
    @SuppressLint("SetTextI18n")
    override fun setCarData(carData: CarData) {

        // Resets the cells here because the try block below is skipped.
        if (carData.fuelLevel == null) {
            fuelPercentage.setText(R.string.na)
            fuelPercentageValue = 0
            for (cell in cells) {
                cell.setBackgroundColor(cellEmptyColor)
            }
            return
        }

        try {
            if (carData.isCharging) {
                isChargingIcon.visibility = View.VISIBLE
                hint.setText(R.string.fuel_indicator_progress_hint)
            } else {
                isChargingIcon.visibility = View.GONE
                hint.setText(R.string.scale_fuel_indicator_hint)
            }

            // The null case returned above.
            fuelPercentageValue = carData.fuelLevel!!
            val spannable = SpannableString(fuelPercentageValue.toString() + "%")
            spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            fuelPercentage.text = spannable

            // Integer division, so 8 cells give 12 percent per cell. A cellCount of 0 throws
            // ArithmeticException here, which the catch below handles.
            val cellPercentage: Int = 100 / cellCount

            // With the defaults, warning 10 gives ceil(10 / 12.0) = 1 and fuel 50 gives ceil(4.17)
            // = 5, so cells 0 to 4 are full. Fuel 10 also gives 1, which is not above 1, so only
            // cell 0 turns to the warning color.
            val warningCellIndex = ceil(warningPercentageValue / cellPercentage.toDouble()).toInt()
            val fuelCellIndex = ceil(fuelPercentageValue / cellPercentage.toDouble()).toInt()

            // At or below the warning level the filled cells (at least the first one) use the warning color
            for ((index, cell) in cells.withIndex()) {
                if (fuelCellIndex > warningCellIndex) {
                    cell.setBackgroundColor(if (index < fuelCellIndex) cellFullColor else cellEmptyColor)
                } else {
                    // Even at 0 percent the index != 0 test keeps the bottom cell in the warning
                    // color.
                    cell.setBackgroundColor(if (index >= fuelCellIndex && index != 0) cellEmptyColor else cellWarningColor)
                }
            }

        } catch (exception: Exception) {
            fuelPercentage.setText(R.string.na)
            fuelPercentageValue = 0
            Log.e("lanvavex", exception.message ?: exception.toString())

            // Besides the local log, the failure and the raw level are sent through the
            // application component's analytics aggregator.
            val component: ApplicationComponent = Injector.getInstance().provideApplicationComponent()
            component.analyticAggregator.logException(exception, "Cannot show fuel data of - ${carData.fuelLevel}")
        }

    }
}
