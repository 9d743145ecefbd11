/*
 * Loads images from the server with Glide. Menu icons are delivered as bitmaps to a callback, and
 * car model images are loaded by id straight into an ImageView.
 */
package online.lanvavex.app.ServerConnectors

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import online.lanvavex.app.Constants

class CarImageCache(private val activity: Activity) {

    interface CallbackDownloadImageWithBitmap {
        fun onSuccess(bitmap: Bitmap)
    }


    /**
     * A slash is inserted between the server URL and src only when src lacks a leading one, so
     * "icons/a.png" and "/icons/a.png" both give the server URL plus "/icons/a.png". The callback
     * fires only when the bitmap is ready; a failed load never calls it.
     */
    fun setCustomMenuIconImage(src: String, callback: CallbackDownloadImageWithBitmap) {
        Glide.with(activity).asBitmap()
                .load(Constants.getServerUrl() + (if (src.startsWith('/')) "" else "/") + src)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        callback.onSuccess(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
    }

    companion object {
        @JvmStatic
        fun setCarImage(imageId: String, imageView: ImageView) {
            val imageUrl = Constants.getServerUrl() + "/CarModel/Image/" + imageId
            Glide.with(imageView)
                    .load(imageUrl)
                    .into(imageView)
        }
    }
}
