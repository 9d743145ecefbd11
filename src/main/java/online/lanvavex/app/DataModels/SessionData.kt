/*
 * Login session state whose loggedIn flag comes from the login result code when one is set, and
 * otherwise from the stored flag.
 */
package online.lanvavex.app.DataModels

data class SessionData @JvmOverloads constructor(private val isLoggedIn: Boolean = false,
                   @JvmField val user: UserData? = null,
                   val loginResult: LoginCode? = null,
                   val canImport: Boolean = false){
    val loggedIn: Boolean get() {
        // Only LoggedIn gives true, so Rejected gives false even when isLoggedIn is true.
        return loginResult?.let { it == LoginCode.LoggedIn } ?: isLoggedIn
    }

    enum class LoginCode {
        LoggedIn, Rejected, MaxNumberOfAttemptsExceeded, UserNotFound, CodeHasExpired, SmsConfirmationCodeWasSent, EmailConfirmationCodeWasSent, UserBlocked;
    }
}
