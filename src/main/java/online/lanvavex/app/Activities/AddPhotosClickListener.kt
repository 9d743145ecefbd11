/*
 * Acts as the finish button of a rent dialog: when the presenter's damage photo list holds at
 * least minCount entries it runs onFinish and then dismisses the dialog, otherwise it shows a
 * toast naming minCount.
 */
package online.lanvavex.app.Activities

import android.view.View
import android.widget.Toast
import online.lanvavex.app.R
import online.lanvavex.app.carRejection.FinishRentDialog

internal class AddPhotosClickListener(private val activity: MapActivity, private val minCount: Int,
                       private val finishRent: FinishRentDialog,
                       private val outer: MapActivityKt, private val minPhotos: Int,
                       private val park: Boolean, private val onFinish: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        // For example, with minCount 2 and one photo taken, the toast appears and the dialog stays
        // open.
        if (activity.mapPresenter.mDamagePhotos.size >= minCount) {
            onFinish()
            finishRent.dismiss()
        } else {
            Toast.makeText(outer.mapActivity, activity.getString(R.string.addPhotos, minCount), Toast.LENGTH_SHORT).show()
        }
    }
}
