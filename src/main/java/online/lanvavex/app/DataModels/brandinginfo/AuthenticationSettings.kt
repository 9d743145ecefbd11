/*
 * Holds sign-in settings for SMS codes and captcha. When a field is absent, it defaults to
 * Password mode, zero or false.
 */
package online.lanvavex.app.DataModels.brandinginfo

data class AuthenticationSettings(
        val authenticationMode: AuthMode = AuthMode.Password, // 1 - password, 2 - SMS
        val maxSmsAuthCodeSubmissionsAttempts: Int = 0,
        val smsAuthCodeSubsequentCreationDelaySeconds: Int = 0,
        val smsAuthCodeLifetimeSeconds: Int = 0,
        val maxNumberOfAttemptsExceededPenaltyTimeSeconds: Int = 0,
        val useCaptchaOnSignIn: Boolean = false
)
