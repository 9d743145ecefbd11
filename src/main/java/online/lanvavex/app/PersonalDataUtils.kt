/*
 * Makes a view act as a button that sends logs to support. A click asks the session repository for
 * personal data and ApplicationDebugLogger for the zipped log. It then builds an email with phone,
 * name, device, OS and trace details and opens a mail app with the zip attached. The
 * callback-based personal-data lookup is wrapped in a Maybe and joined with the zip through
 * combineLatest, so the email is built only after both have emitted. Each click creates a new
 * subscription, which is added to the activity's createDisposable.
 */
package online.lanvavex.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View

import io.reactivex.Maybe
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo

import online.lanvavex.app.DataModels.PersonalData
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.presentation.activity.BaseLanvavexMvpActivity
import online.lanvavex.app.presentation.di.Injector

object PersonalDataUtils {

    fun setupSystemLog(activity: BaseLanvavexMvpActivity, view: View) {
        view.setOnClickListener {

            val sessionRepository =
                Injector.getInstance().provideSessionComponent().sessionRepository

            // The Maybe completes empty when personal data is unavailable, so combineLatest emits
            // nothing and no email is opened.
            val pdRequest =
                Maybe.create<PersonalData> { emitter ->
                    sessionRepository.getPersonalData(object : SessionRepository.GetPersonalDataCallback {
                        override fun onDataNotAvailableError() {
                            emitter.onComplete()
                        }

                        override fun onSuccess(personalData: PersonalData) {
                            emitter.onSuccess(personalData)
                        }
                    })
                }

            // Read at click time with !!, so a session without user data throws before any request
            // starts.
            val user = sessionRepository.userData!!

            Observables.combineLatest(
                pdRequest.toObservable(),
                ApplicationDebugLogger.getZip().toObservable()
            ).subscribe { (pd, zip) ->

                val pn = pd.mMobilePhoneNumber
                val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"
                val platformVersion = "Android ${Build.VERSION.SDK_INT}"

                val logEmail =
                    Injector.getInstance().provideConfigComponent().configRepository.logEmail

                // zip.value is nullable. When it holds a pair, first is the attachment URI and
                // second fills the md5 line. When it is null, no file is attached and the body
                // says no log was recorded.
                val uri = zip.value?.first

                val desc = zip.value?.let {
                    "\n${it.second}"
                } ?: "No log file yet recorded"

                val text = """
                    |Customer phone: $pn
                    |Customer name: ${user.name}
                    |App version: 22.5125
                    |Device: $deviceModel
                    |OS: $platformVersion
                    |TraceId: ${LanvaVexApplication.getTraceNumber()}
                    |Attachment md5: $desc
                """.trimMargin()

                val emailIntent =
                    Intent(Intent.ACTION_SENDTO).apply {
                        type = "text/plain"
                        putExtra(
                            Intent.EXTRA_SUBJECT,
                            """$pn, Ver 22.5125, $deviceModel, $platformVersion"""
                        )
                        putExtra(Intent.EXTRA_TEXT, text)
                        uri?.let { putExtra(Intent.EXTRA_STREAM, it) }
                        // A mailto URI with ACTION_SENDTO limits the target apps to email clients,
                        // addressed to the configured log email.
                        data = Uri.parse("mailto:$logEmail")
                    }

                // The chosen mail app is not known in advance, so every activity that matches the
                // intent gets read and write access to the attachment URI.
                uri?.let {
                    val resInfoList =
                        activity.packageManager.queryIntentActivities(
                            emailIntent,
                            PackageManager.MATCH_DEFAULT_ONLY
                        )
                    for (resolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        activity.grantUriPermission(
                            packageName,
                            uri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    }
                }

                activity.startActivity(emailIntent)

            }.addTo(activity.createDisposable)
        }
    }
}
