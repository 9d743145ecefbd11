package online.lanvavex.app

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody

// The OkHttp 4 call forms that the code uses, over the OkHttp 3 API.

fun String.toRequestBody(contentType: MediaType? = null): RequestBody = RequestBody.create(contentType, this)

fun File.asRequestBody(contentType: MediaType? = null): RequestBody = RequestBody.create(contentType, this)

fun String.toMediaTypeOrNull(): MediaType? = MediaType.parse(this)
