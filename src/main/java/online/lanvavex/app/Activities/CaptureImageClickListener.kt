/*
 * Starts the system camera so that it writes a photo into a new JPEG file whose URI is kept in the
 * shared MapActivity.mOutputFileUri.
 */
package online.lanvavex.app.Activities

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore.ACTION_IMAGE_CAPTURE
import android.provider.MediaStore.EXTRA_OUTPUT
import android.view.View
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.utils.ImageUtils
import online.lanvavex.app.utils.KotlinUtils
import java.io.IOException

internal class CaptureImageClickListener(private val mapActivity: MapActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        try {
            // The file URI is set before the capture intent is built, so EXTRA_OUTPUT is given the
            // newly created file.
            MapActivity.mOutputFileUri = Uri.fromFile(Injector.getInstance().provideApplicationComponent().imageUtils.createFile(ImageUtils.FileType.JPEG).absoluteFile)
        } catch (e: IOException) {
            // A failed file creation is only logged, and the intent below is still built with
            // whatever URI is stored.
            KotlinUtils.logException(e)
        }

        Intent(ACTION_IMAGE_CAPTURE).apply {
            val packageManager = mapActivity.packageManager
            // resolveActivity returns null when no app can handle the capture intent, and then
            // nothing is launched.
            resolveActivity(packageManager)?.let {
                putExtra(EXTRA_OUTPUT, MapActivity.mOutputFileUri)
                // The request code 0 is the one the activity's result handling receives for this
                // capture.
                mapActivity.startActivityForResult(this, 0)
            }
        }
    }
}
