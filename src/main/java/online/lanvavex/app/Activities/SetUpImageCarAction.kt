/*
 * Shrinks the car image in the bottom sheet when it would run into the registration-number block.
 * It reads measured view widths, so it must run after layout.
 */
package online.lanvavex.app.Activities

import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import online.lanvavex.app.R

internal class SetUpImageCarAction(
    private val mapActivity: MapActivity
) : () -> Unit {
    override fun invoke() {
        val carImageWidth: Int = this.mapActivity.findViewById<ImageView>(R.id.carImage).width
        val w1: Int = this.mapActivity._BottomSheet!!.width
        val w2: Int = this.mapActivity.findViewById<LinearLayout>(R.id.reg_number_constraint).width
        // freeSpace is the sheet width that remains after the number block and its right margin.
        val freeSpace: Int = w1 - w2 - (this.mapActivity.findViewById<LinearLayout>(R.id.reg_number_constraint).layoutParams as ConstraintLayout.LayoutParams).rightMargin
        val allCarMargins: Int = w1 + carImageWidth
        // Example: a sheet of 1000, a block of 400 and a margin of 20 give freeSpace 580; an image
        // of 300 gives 1300 / 2 - 580 = 70, so the new width is 300 - 140 = 160.
        val newImageWidth: Int = allCarMargins / 2 - freeSpace
        // Zero or less means the image already fits, so its layout is left unchanged.
        if (newImageWidth > 0) {
            val imageCar: ImageView? = this.mapActivity.findViewById<ImageView>(R.id.carImage)
            val layoutParams = imageCar!!.layoutParams
            layoutParams.width = carImageWidth - newImageWidth * 2
            imageCar.layoutParams = layoutParams
        }
    }
}
