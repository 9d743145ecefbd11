/*
 * Gathers shared helpers: crash and event logging, Rx adapters, and small view, menu and context
 * conveniences. The KotlinUtils object sends log messages and exceptions to Crashlytics when
 * mobileServices reports GMS, and otherwise to the HMS analytics instance. Several extensions
 * depend on it: loggedClicks and Task.toSingle log through it, and DialogFragment.clearBackground
 * delegates to it. The Observable helpers pass nullable results through NullableWrapper, and
 * mapNotNull unwraps them and drops the null ones. The top-level functions at the end repeat some
 * extensions with the receiver as an ordinary first argument.
 */
package online.lanvavex.app.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationView
import com.huawei.hms.analytics.HiAnalyticsInstance
import com.jakewharton.rxbinding2.internal.AnyToUnit
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.R
import online.lanvavex.app.data.mobileservices.MobileServices
import online.lanvavex.app.data.net.BackendServiceKt
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.widgets.RoundedProgressDialog

object KotlinUtils {
    /**
     * Resolved from the Injector when the object is first touched, so the Injector must be ready
     * before any KotlinUtils call.
     */
    var hiAnalyticsInstance: HiAnalyticsInstance = Injector.getInstance().provideConfigComponent().hiAnalyticsInstance

    val mobileServices : MobileServices by lazy {
        Injector.getInstance().provideConfigComponent().mobileServices
    }

    /**
     * A single shared Bundle; each log call overwrites the same "Message" key before sending the
     * event.
     */
    val messageBundle = Bundle()

    val exceptionBundle = Bundle()

    @JvmStatic
    fun log(message: String) {
        Log.e("asdf", "Crashlytics.log $message" )
        if(mobileServices.isGmsAvailable()) Crashlytics.log(message)
        else{
            messageBundle.putString("Message",message)
            hiAnalyticsInstance.onEvent("Message",messageBundle)
        }
    }

    @JvmStatic
    fun logException(throwable: Throwable) {
        Log.e("asdf", "Crashlytics.logException", throwable)
        if(mobileServices.isGmsAvailable()) Crashlytics.logException(throwable)
        else{
            // throwable.message can be null, and then the event carries a null value under
            // "Exception".
            exceptionBundle.putString("Exception", throwable.message)
            hiAnalyticsInstance.onEvent("Exception",exceptionBundle)
        }
    }

    @JvmStatic
    fun clearBackground(dialogFragment: DialogFragment) {
        // Both !! throw if the fragment has no dialog yet or the dialog has no window, so call
        // this once the dialog exists.
        dialogFragment.dialog!!.window!!.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
    }

    /**
     * FileProvider throws IllegalArgumentException if the file is outside the paths configured for
     * this authority.
     */
    fun getFileProviderUri(file: File): Uri {
        return FileProvider.getUriForFile(
            LanvaVexApplication.instance,
            "online.lanvavex.app.file_provider",
            file
        )!!
    }

    @JvmStatic
    fun logMethod(obj: Any) {
        val t = Thread.currentThread()
        // Index 3 is a fixed depth, so this names the right method only when called directly from
        // it; adding a wrapper in between would name the wrapper instead.
        val caller = t.stackTrace[3]
        val methodName = caller.methodName
        log(obj::class.java.simpleName + "." + methodName +" "+ obj.hashCode())
    }

    fun openUri(activity: Activity, uri: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int {
        return online.lanvavex.app.utils.dpToPx(context, dp)
    }
}

inline fun <reified T> Observable<*>.filterIsInstance(): Observable<T> {
    return filter { it is T }.map { it as T }
}

/**
 * A value of another type turns the Single into an empty Maybe rather than an error.
 */
inline fun <reified T> Single<*>.filterIsInstance(): Maybe<T> {
    return filter { it is T }.map { it as T }
}

fun Context.share(text: String) {
    val sharingIntent = Intent(Intent.ACTION_SEND)
    sharingIntent.putExtra(Intent.EXTRA_TEXT, text)
    sharingIntent.type = "text/plain"
    startActivity(Intent.createChooser(sharingIntent, getString(R.string.sendTo)))
}

fun BackendServiceKt.Result.Error<*>.toast() {
    Toast.makeText(LanvaVexApplication.instance, message ?: LanvaVexApplication.instance.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
}

/**
 * Truncates rather than rounds: at density 2.625, 10 dp is 26.25 and becomes 26.
 */
inline fun Context.dpToPx(dp: Int): Int {
    val displayMetrics = resources.displayMetrics
    return (dp * displayMetrics.density).toInt()
}

/**
 * Only top-level items are changed; for example "SAVE ALL" becomes "Save all".
 */
inline fun Menu.capitalize() {
    for (i in 0 until this.size()) {
        val item = this.getItem(i)
        item.title = item.title.toString().toLowerCase().capitalize()
    }
}

inline fun NavigationView.uppercase() {
    val menu = this.menu
    for (i in 0 until menu.size()) {
        val item = menu.getItem(i)
        item.title = item.title.toString().toUpperCase()
    }
}

inline fun <T> Single<T>.progress(context: Context): Single<T> {
    // One dialog is created per call, not per subscription. The result comes back on the main
    // thread, where doFinally dismisses the dialog on success, error or dispose.
    val progress = RoundedProgressDialog(context)
    // observeOn moves only emissions, so doOnSubscribe runs show() on the subscribing thread.
    return this.observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { progress.show() }.doFinally { progress.dismiss() }
}

inline fun View.loggedClicks(): Observable<Unit> {
    return RxView
            .clicks(this)
            .map(AnyToUnit)
            .doOnNext { KotlinUtils.log("${normalizedId()}.clicks") }!!
}

/**
 * The Single never errors: a failed task is logged and emits an empty wrapper. A cancelled task
 * has no exception, so it emits empty without logging.
 */
inline fun <T> Task<T>.toSingle(): Single<NullableWrapper<T>> {
    return Single.create<NullableWrapper<T>> { emitter ->
        addOnCompleteListener {
            emitter.onSuccess(NullableWrapper(if (it.isSuccessful) it.result else {
                it.exception?.let { e -> KotlinUtils.logException(e) }
                null
            }))
        }
    }
}

fun <T> Observable<NullableWrapper<T>>.mapNotNull(): Observable<T> {
    return this.filter { it.value != null }.map { it.value!! }!!
}

/**
 * Null results from mapper are dropped instead of breaking the stream.
 */
fun <T, U : Any> Observable<T>.mapNotNull(mapper: (T) -> U?): Observable<U> {
    return map { NullableWrapper(mapper(it)) }.mapNotNull()
}

/**
 * Gets a value only if the source emits synchronously during subscribe, as a subject holding a
 * value does; with several emissions the last wins. If nothing is emitted, !! throws.
 */
inline fun <T> Observable<T>.getCurrentValue(): T {
    var toReturn: T? = null
    subscribe { toReturn = it }.dispose()
    return toReturn!!
}

inline fun <T> Observable<T>.tryGetCurrentValue(): T? {
    var toReturn: T? = null
    subscribe { toReturn = it }.dispose()
    return toReturn
}

/**
 * -1 is View.NO_ID; otherwise the full resource name, in the form package:id/name.
 */
inline fun View.normalizedId(): String = if (id == -1) "NO_ID" else resources.getResourceName(id)!!

@SuppressLint("PackageManagerGetSignatures")
fun Context.writeHash() {
    try {
        Log.e("asdf", "getting hash for " + packageName)
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        for (signature in info.signatures) {
            val md = MessageDigest.getInstance("SHA-256")
            md.update(signature.toByteArray())
            val it = md.digest()
            Log.e("asdf", "appsflyer hash: " + it.joinToString("") { "%02x".format(it) }.toUpperCase().chunked(2).joinToString(":"))
        }
    } catch (e: PackageManager.NameNotFoundException) {
        Log.e("asdf", "hash error", e)
    } catch (e: NoSuchAlgorithmException) {
        Log.e("asdf", "hash error", e)
    }
    try {
        Log.e("asdf", "getting hash for " + packageName)
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        for (signature in info.signatures) {
            // "SHA" is the standard JCA name for SHA-1.
            val md = MessageDigest.getInstance("SHA")
            md.update(signature.toByteArray())
            val it = md.digest()
            Log.e("asdf", "google hash: " + it.joinToString("") { "%02x".format(it) }.toUpperCase().chunked(2).joinToString(":"))
            Log.e("asdf", "facebook hash: " + Base64.encodeToString(it, Base64.DEFAULT))
        }
    } catch (e: PackageManager.NameNotFoundException) {
        Log.e("asdf", "hash error", e)
    } catch (e: NoSuchAlgorithmException) {
        Log.e("asdf", "hash error", e)
    }
}

inline fun DialogFragment.clearBackground() {
    KotlinUtils.clearBackground(this)
}

inline fun View.addOneShotGlobalLayoutListener(crossinline action: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            // Removed before action runs, so a layout triggered by action cannot call it a second
            // time.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            action()
        }

    })
}

inline fun Activity.closeKeyboard() {
    // Uses the content view's window token, so it works whichever view has focus.
    val view = findViewById(android.R.id.content) as View
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

// Plain-argument forms of the extensions above, for the callers that pass the receiver first.
@JvmName("dpToPxOf")
fun dpToPx(context: Context, dp: Int): Int = context.dpToPx(dp)

/**
 * The JVM names keep these from clashing with the extensions, which take the same parameters in
 * their JVM signatures.
 */
@JvmName("shareWith")
fun share(context: Context, text: String) = context.share(text)

@JvmName("toastOf")
fun toast(error: BackendServiceKt.Result.Error<*>) = error.toast()

@JvmName("progressOf")
fun <T> progress(single: Single<T>, context: Context): Single<T> = single.progress(context)

/**
 * Has the same outcome as the extension: failures become an empty NullableWrapper, never an error.
 */
@JvmName("toSingleOf")
fun <T> toSingle(task: Task<T>): Single<NullableWrapper<T>> = task.toSingle()
