/*
 * Runs the given TakePictureAction on each click, ignoring the clicked view.
 */
package online.lanvavex.app.Activities

import android.view.View

internal class TakePhotoClickListener(private val takePictureAction: TakePictureAction) : View.OnClickListener {
    override fun onClick(view: View) {
        takePictureAction()
    }
}
