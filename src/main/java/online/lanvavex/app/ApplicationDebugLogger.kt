/*
 * Appends timestamped request and response lines to a debug log in the app's files directory, and
 * packs that log into an encrypted zip for sharing. logRequest and logResponse prefix the URL and
 * the per-process trace number, then hand the line to logLine, which writes it on an IO thread
 * without blocking the caller. getZip reads the same log path, rebuilds the archive in the cache
 * directory and returns its FileProvider URI with an MD5 checksum, or an empty wrapper when
 * nothing has been logged yet.
 */
package online.lanvavex.app

import android.annotation.SuppressLint
import android.net.Uri
import android.util.Log
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.util.Zip4jConstants
import online.lanvavex.app.utils.JavaUtils
import online.lanvavex.app.utils.KotlinUtils
import online.lanvavex.app.utils.NullableWrapper
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object ApplicationDebugLogger {
    /**
     * Resolved lazily on first use, so LanvaVexApplication.onCreate must already have set the
     * instance by then.
     */
    private val logPath: String by lazy {
        "${LanvaVexApplication.getInstance().filesDir.absolutePath}${File.separator}application_debug.log"
    }
    private val zipPath: String by lazy {
        "${LanvaVexApplication.getInstance().cacheDir.absolutePath}${File.separator}application_debug.zip"
    }
    private val formatter1: DateTimeFormatter by lazy {
        DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss")
    }
    private val formatter2: DateTimeFormatter by lazy {
        DateTimeFormat.forPattern("Z")
    }

    @JvmOverloads
    fun logRequest(url: String, body: String? = null) {
        // When body is omitted, the entry ends with the text "null".
        logLine("$url; ${LanvaVexApplication.getTraceNumber()}; $body")
    }

    fun logResponse(url: String, code: Int, body: String) {
        logLine("$url; ${LanvaVexApplication.getTraceNumber()}; $code; $body")
    }

    @SuppressLint("CheckResult")
    fun logLine(line: String) {
        Log.e("asdf", "ApplicationDebugLogger.logLine $line")
        // The write runs on the IO scheduler and nothing waits for it, so lines from calls made
        // close together are not guaranteed to land in call order.
        Single.fromCallable {
            val file = File(logPath)
            // createNewFile does nothing if the file exists, so entries keep accumulating across
            // calls and app launches.
            file.createNewFile()
            val now = DateTime.now()
            val time1 = now.toString(formatter1)
            // sign and hours of the zone offset, without a leading zero, plus minutes when not zero
            val time2 = with(now.toString(formatter2)) {
                substring(0, 1) + (if (this[1] == '0') substring(2, 3) else substring(1, 3)) +
                        (if (substring(3, 5) == "00") "" else ":" + substring(3, 5))
            }
            // For an offset of "+0300", time2 is "+3", giving "(GMT+3)". "+1000" gives "+10", "-0330" gives "-3:30".
            val time = "$time1 (GMT$time2)"
            file.appendText(time + "; " + line + "\n")
            file
        }.subscribeOn(Schedulers.io())
                .subscribe()
    }

    fun getZip(): Single<NullableWrapper<Pair<Uri, String>>> {
        return Single.fromCallable<NullableWrapper<Pair<Uri, String>>> {
            val src = File(logPath)
            if (!src.exists()) {
                NullableWrapper<Pair<Uri, String>>(null)
            } else {
                val out = File(zipPath)
                // Deleting the old archive first means each call zips only the current log instead
                // of adding to a previous archive.
                out.delete()
                val zipFile = ZipFile(zipPath)
                val parameters = ZipParameters()
                parameters.compressionMethod = Zip4jConstants.COMP_DEFLATE
                parameters.compressionLevel = Zip4jConstants.DEFLATE_LEVEL_FASTEST
                parameters.isEncryptFiles = true
                parameters.encryptionMethod = Zip4jConstants.ENC_METHOD_STANDARD
                parameters.setPassword("<zip-password>")
                zipFile.createZipFile(src, parameters)
                // The URI and MD5 both describe the finished archive; the result is delivered on
                // the main thread.
                NullableWrapper(KotlinUtils.getFileProviderUri(out) to JavaUtils.calculateMD5(out))
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
