/*
 * Runs the given TakePictureAction on each click, ignoring the clicked view.
 */
package online.lanvavex.app.Activities

import android.view.View

internal class TakePhotoClickListener3(private val takePictureAction: TakePictureAction) : View.OnClickListener {
    override fun onClick(v: View) {
        takePictureAction()
    }
}
