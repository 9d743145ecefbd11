/*
 * Keeps one lazily created loader that fetches marker images through Glide as bitmaps on the io
 * scheduler, completing the Single with the bitmap or the load error.
 */
package online.lanvavex.app.widgets.map.googleMapbox

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import online.lanvavex.app.data.repository.ConfigRepository

/**
 * Loads map marker images. A relative URL is taken from the backend's base URL.
 */
class ImageLoader private constructor() {

    fun loadBitmap(configRepository: ConfigRepository, context: Context, url: String, width: Int, height: Int): Single<Bitmap> {
        // An absolute URL is kept as is. Otherwise exactly one slash joins it to the base, so
        // "cars/a.png" and "/cars/a.png" both become baseUrl + "/cars/a.png".
        val fullUrl = if (url.startsWith("http")) url
        else configRepository.baseUrl + (if (url.startsWith('/')) "" else "/") + url
        return Single.fromCallable {
            // get() blocks until Glide finishes, which is why the work is moved to the io
            // scheduler.
            Glide.with(context.applicationContext).asBitmap().load(fullUrl).submit(width, height).get()
        }.subscribeOn(Schedulers.io())
    }

    companion object {
        private val loader by lazy { ImageLoader() }

        fun getInstance() = loader
    }
}
