/*
 * Shows a fuel or charge level as a bold percentage label above a row of equal-width coloured
 * cells. The init block reads the cell count, a starting percentage, a warning threshold and three
 * colours from attributes. It then inflates the layout and adds the cells to its container.
 * setCarData updates the label, the charging icon and the hint, then colours the cells. The count
 * of cells to fill is derived from the percentage, and it turns every filled cell to the warning
 * colour once it falls to the warning count.
 */
package online.lanvavex.app.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import kotlin.math.ceil

import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.R
import online.lanvavex.app.Utils
import online.lanvavex.app.presentation.di.Injector

class HorizontalFuelIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int = 0) : FuelIndicator(context, attrs, defStyleAttr) {

    private val cells: List<View>
    private val cellCount: Int
    private var fuelPercentageValue: Int = 0
    private var warningPercentageValue: Int = 0
    private val cellEmptyColor: Int
    private val cellFullColor: Int
    private val cellWarningColor: Int

    init {
        // Attribute indices within R.styleable.ScaleFuelIndicator
        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ScaleFuelIndicator)
        // With no attribute set, there are 6 cells and the warning threshold is 10%; the empty and
        // full colours come from resources, and the warning colour defaults to red.
        cellCount = styledAttributes.getInt(3, 6)
        fuelPercentageValue = styledAttributes.getInt(4, 100)
        warningPercentageValue = styledAttributes.getInt(5, 10)
        cellEmptyColor = styledAttributes.getInt(0,
                ContextCompat.getColor(context, R.color.horizontal_fuel_empty))
        cellFullColor = styledAttributes.getInt(1,
                ContextCompat.getColor(context, R.color.colorAccent))
        cellWarningColor = styledAttributes.getInt(2,
                Color.RED)
        // All values are read before recycling, and the typed array must not be touched
        // afterwards.
        styledAttributes.recycle()

        View.inflate(context, R.layout.fuel_indicator_scale_horizontal, this)

        // Each cell has zero width and weight 1, so the cells split the container width evenly,
        // with 1dp margins on each side leaving 2dp gaps between neighbours.
        cells = (0 until cellCount).map {
            View(context).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                    leftMargin = Utils.pixelsFromDp(context, 1f).toInt()
                    rightMargin = leftMargin
                }
                setBackgroundColor(cellEmptyColor)
            }
        }
        cells.forEach {
            findViewById<LinearLayout>(R.id.cellsContainer).addView(it)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun setCarData(carData: CarData) {
        // A null level shows N/A and empties every cell, but the charging icon and hint keep their
        // previous state.
        if(carData.fuelLevel == null) {
            findViewById<TextView>(R.id.fuelPercentage).setText(R.string.na)
            fuelPercentageValue = 0
            cells.forEach {
                it.setBackgroundColor(cellEmptyColor)
            }
            return
        }

        try {
            if(carData.isCharging) {
                findViewById<ImageView>(R.id.isChargingIcon).visibility = View.VISIBLE
                findViewById<TextView>(R.id.hint).setText(R.string.fuel_indicator_progress_hint)
            } else {
                findViewById<ImageView>(R.id.isChargingIcon).visibility = View.GONE
                findViewById<TextView>(R.id.hint).setText(R.string.fuelLeft)
            }

            fuelPercentageValue = carData.fuelLevel!!
            val fuelPercentageBold = SpannableString("$fuelPercentageValue%")
            fuelPercentageBold.setSpan(StyleSpan(Typeface.BOLD), 0, fuelPercentageBold.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            findViewById<TextView>(R.id.fuelPercentage).text = fuelPercentageBold
            // Integer division: 6 cells give 100 / 6 = 16 percent per cell. A cell count of 0
            // throws ArithmeticException here, which the catch below handles.
            val cellIndexPercentageNeededToFill = 100 / cellCount
            // Both counts are rounded up. A warning of 10 gives 10 / 16 = 0.625, so 1 cell; a
            // level of 40 gives 2.5, so 3 cells; a level of 100 gives 7, so all 6 cells fill.
            val fuelPercentageCellBorderForWarning = ceil(warningPercentageValue.toDouble() / cellIndexPercentageNeededToFill.toDouble()).toInt()
            val fuelPercentageCellBorder = ceil(fuelPercentageValue.toDouble() / cellIndexPercentageNeededToFill.toDouble()).toInt()

            cells.forEachIndexed { index, view ->
                view.setBackgroundColor(
                        if (fuelPercentageCellBorder <= fuelPercentageCellBorderForWarning) {
                            if (index < fuelPercentageCellBorder || index == 0) {
                                cellWarningColor
                            } else {
                                cellEmptyColor
                            }
                        } else {
                            if (index < fuelPercentageCellBorder) {
                                cellFullColor
                            } else {
                                cellEmptyColor
                            }
                        })
            }
        } catch (e: Exception) {
            findViewById<TextView>(R.id.fuelPercentage).setText(R.string.na)
            fuelPercentageValue = 0

            Log.e("lanvavex", e.message ?: e.toString())
            Injector.getInstance().provideApplicationComponent().analyticAggregator.logException(e, "Cannot show fuel data of - " + carData.fuelLevel)
            return
        }
    }

}
