/*
 * Copies images chosen by content Uri into JPEG files or preview bitmaps, using one app Context
 * for storage directories and the content resolver. createScaledImageFile first asks the private
 * getScaledBitmap for a bitmap that is downsampled, shrunk and rotated upright. It then gets a
 * timestamped temp file from createFile and compresses the bitmap into it. getPreviewImageFromUri
 * works on its own and decodes the whole image before cutting a thumbnail. Read failures are
 * logged through KotlinUtils and turned into null, except in createScaledImageFile, which throws
 * IOException.
 */
package online.lanvavex.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Environment
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * Holds only the Context, so one instance can be reused for any number of images.
 */
class ImageUtils(private val context: Context) {
    enum class FileType(val extension: String) {
        JPEG(".jpeg"),
        PNG(".png")
    }

    /**
     * makes temporary file in application pictures directory, or in external cache directory if isCacheFile is set
     */
    @JvmOverloads
    @Throws(IOException::class)
    fun createFile(
        fileType: FileType,
        isCacheFile: Boolean = false
    ): File {
        // The second-resolution timestamp is only a prefix; createTempFile adds its own unique
        // digits, so two calls in the same second still get different files.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        val imageFilename = "IMG_${timeStamp}_"
        // Either directory can be null when external storage is unavailable, and createTempFile
        // then falls back to the default temporary directory.
        val storageDir: File? = if (isCacheFile) {
            context.externalCacheDir
        } else {
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        }
        return File.createTempFile(imageFilename, fileType.extension, storageDir).apply {
            KotlinUtils.log("creating temp file $absolutePath")
            // deleting this temp file on exit
            deleteOnExit()
        }
    }

    /**
     * Center-crops the decoded image to exactly w by h and returns null if decoding fails or any
     * exception is thrown.
     */
    fun getPreviewImageFromUri(selectedImageUri: Uri, w: Int, h: Int): Bitmap? {

        return try {
            this.context.contentResolver.openInputStream(selectedImageUri).use {
                val originalImage = BitmapFactory.decodeStream(it)
                originalImage?.let {
                    val previewImage = ThumbnailUtils.extractThumbnail(it, w, h)
                    // Only the thumbnail is returned, so the full-size decode is released here
                    // unless the thumbnail is that same bitmap.
                    if (previewImage !== it) {
                        it.recycle()
                    }
                    previewImage
                }
            }
        } catch (e: Exception) {
            KotlinUtils.logException(e)
            null
        }
    }

    @JvmOverloads
    @Throws(IOException::class)
    fun createScaledImageFile(
        imageUri: Uri,
        size: Int,
        quality: Int,
        isCacheFile: Boolean = false
    ): File {
        // A null bitmap is turned into an IOException below, so callers never get a file for an
        // image that could not be read.
        val bitmap = getScaledBitmap(imageUri, size)
        return createFile(FileType.JPEG, isCacheFile).let { newFile ->
            val fos =
                FileOutputStream(newFile)
            bitmap?.let {
                it.compress(Bitmap.CompressFormat.JPEG, quality, fos)
            } ?: run {
                fos.close()
                throw IOException("Error while creating files from uri $imageUri")
            }

            try {
                fos.close()
            } catch (e: IOException) {
                KotlinUtils.logException(e)
            }

            return@let newFile
        }
    }

    /**
     * Opens the Uri three times: once to read only the bounds, once to decode downsampled pixels
     * and once for EXIF. It returns null if any stream cannot be opened, and a size of zero ends
     * in the catch block with null.
     */
    private fun getScaledBitmap(uri: Uri, size: Int): Bitmap? {
        return try {
            val originalSize = context.contentResolver.openInputStream(uri)?.use {
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeStream(it, null, options)
                Pair(options.outWidth, options.outHeight)
            } ?: return null
            // Integer division of the longer side by size, never below 1. For example, 3000x2000
            // with size 1000 gives 3, and 800x600 gives 1.
            val ratio = max(
                1,
                (originalSize.second.coerceAtLeast(originalSize.first) / size)
            )
            val resizedBitmap = context.contentResolver.openInputStream(uri)?.use {
                val options = BitmapFactory.Options().apply {
                    // BitmapFactory applies powers of two, so a ratio of 3 decodes a 3000-pixel
                    // side at 1500. The matrix below then brings it down to size.
                    inSampleSize = ratio
                }
                BitmapFactory.decodeStream(it, null, options)
            } ?: return null
            val exifInterface = context.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it)
            } ?: return null

            val originalBitmapWidth = resizedBitmap.width
            val originalBitmapHeight = resizedBitmap.height

            val matrix = Matrix()

            // Only shrinks. For 1500x1000 and size 1000, scale is 0.667 and the result is
            // 1000x667, while a 900-pixel image keeps scale >= 1 and stays unscaled.
            val scale = size.toFloat() / resizedBitmap.width.coerceAtLeast(resizedBitmap.height)

            if (scale < 1) {
                matrix.setScale(scale, scale)
            }
            // Only the three pure rotations are handled; mirrored and other EXIF orientations fall
            // to 0 degrees.
            val rotation = when (exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90F
                ExifInterface.ORIENTATION_ROTATE_180 -> 180F
                ExifInterface.ORIENTATION_ROTATE_270 -> 270F
                else -> 0F
            }
            matrix.postRotate(rotation)

            // The width and height are those of the downsampled bitmap, so the matrix alone sets
            // the final size and rotation.
            val originBitmap = Bitmap.createBitmap(
                resizedBitmap,
                0,
                0,
                originalBitmapWidth,
                originalBitmapHeight,
                matrix,
                false
            )
            // createBitmap can return the same instance when the matrix is identity, and recycling
            // it then would destroy the result.
            if (originBitmap != resizedBitmap) {
                resizedBitmap.recycle()
            }

            originBitmap
        } catch (e: Exception) {
            KotlinUtils.logException(e)
            null
        }
    }
}
