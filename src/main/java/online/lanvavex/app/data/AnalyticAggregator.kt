package online.lanvavex.app.data

import android.os.Bundle
import com.crashlytics.android.Crashlytics
import online.lanvavex.app.DataModels.UserData

/**
 * One place for the app's crash and event reporting; everything goes to Crashlytics's log, with
 * the custom keys and the user set here written before each exception.
 */
class AnalyticAggregator {

    private val customData = LinkedHashMap<String, String>()

    fun logException(throwable: Throwable, message: String?) {
        Crashlytics.log("$message; $customData")
        Crashlytics.logException(throwable)
    }

    fun logEvent(name: String, params: Bundle) {
        Crashlytics.log("event $name: ${params.keySet().associateWith { params.get(it) }}")
    }

    fun setCustomData(key: String, value: String) {
        customData[key] = value
    }

    fun setCustomData(key: String, value: Boolean) {
        customData[key] = value.toString()
    }

    fun setupUserInfo(userData: UserData?) {
        setCustomData("user_id", userData?.id ?: "")
        setCustomData("user_email", userData?.email ?: "")
    }

    fun writeLog(message: String) {
        Crashlytics.log(message)
    }
}
