package online.lanvavex.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.crashlytics.android.Crashlytics
import com.huawei.hms.analytics.HiAnalyticsInstance
import java.io.File
import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.data.mobileservices.MobileServices
import online.lanvavex.app.presentation.di.Injector

object KotlinUtils {
    var hiAnalyticsInstance: HiAnalyticsInstance = Injector.getInstance().provideConfigComponent().hiAnalyticsInstance

    /**
     * Resolved on first log call rather than at object init, unlike hiAnalyticsInstance.
     */
    val mobileServices : MobileServices by lazy {
        Injector.getInstance().provideConfigComponent().mobileServices
    }

    /**
     * One shared bundle per event type, and each call overwrites its single key before sending.
     */
    val messageBundle = Bundle()

    val exceptionBundle = Bundle()

    @JvmStatic
    fun log(message: String) {
        Log.e("asdf", "Crashlytics.log $message" )
        // With GMS the message goes to Crashlytics, otherwise it is sent as a HiAnalytics event.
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
            // message may be null, and the null is stored as is.
            exceptionBundle.putString("Exception", throwable.message)
            hiAnalyticsInstance.onEvent("Exception",exceptionBundle)
        }
    }

    @JvmStatic
    fun clearBackground(dialogFragment: DialogFragment) {
        // Throws if the dialog or its window does not exist yet.
        dialogFragment.dialog!!.window!!.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
    }

    fun getFileProviderUri(file: File): Uri {
        // Authority must match the FileProvider's declared authority, and the file must lie under
        // its configured paths, or this throws.
        return FileProvider.getUriForFile(
            LanvaVexApplication.instance,
            "online.lanvavex.app.file_provider",
            file
        )!!
    }

    @JvmStatic
    fun logMethod(obj: Any) {
        val t = Thread.currentThread()
        // Fixed frame depth, so calling this through another helper changes which method name is
        // logged.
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
