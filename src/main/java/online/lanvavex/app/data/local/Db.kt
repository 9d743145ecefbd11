/*
 * Wraps one lazily built Noodle key-value store in RxJava calls: writes are fire-and-forget
 * subscriptions, and reads emit a NullableWrapper. Failures never reach callers as errors, and any
 * failure other than a NullPointerException is logged wrapped with its key.
 */
package online.lanvavex.app.data.local

import com.noodle.Noodle

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.io.EOFException
import java.io.File

import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.utils.KotlinUtils
import online.lanvavex.app.utils.NullableWrapper

object Db {

    // A corrupted store file is deleted and the store is built again
    private val noodle: Noodle by lazy {
        try {
            Noodle.with(LanvaVexApplication.getInstance()).build()
        } catch (e: EOFException) {
            KotlinUtils.logException(e)
            val filesDir = LanvaVexApplication.getInstance().filesDir
            File("${filesDir.absolutePath}${File.separator}data.noodle").delete()
            Noodle.with(LanvaVexApplication.getInstance()).build()
        }
    }

    /**
     * This subscribes at once and returns the Disposable. The stored result is dropped by mapping
     * to Unit, and onErrorReturn turns any failure into a Unit, so the stream ends without an
     * error.
     */
    fun <T : Any?> write(key: String, o: T): Disposable =
            noodle.put(key, o).toRxObservable()
                    .map<Unit> { }
                    .onErrorReturn {
                        if (it !is NullPointerException) {
                            KotlinUtils.logException(WriteException(key, it))
                        }
                    }
                    .subscribe()

    fun <T : Any> readNullable(key: String, klass: Class<T>): Observable<NullableWrapper<T>> =
            noodle.get(key, klass).toRxObservable()
                    .map { NullableWrapper(it) }
                    .onErrorReturn {
                        if (it !is NullPointerException) {
                            KotlinUtils.logException(ReadException(key, it))
                        }
                        // Any failed read, including a NullPointerException, yields an empty
                        // wrapper instead of an error.
                        NullableWrapper()
                    }

    internal class WriteException(key: String, throwable: Throwable) : Exception("key $key", throwable)

    class ReadException(key: String, throwable: Throwable) : Exception("key $key", throwable)
}
