package online.lanvavex.app.Activities

import online.lanvavex.app.DataModels.UserData

/**
 * The outcome of SessionRepository.actualizeSessionData.
 */
sealed class ActualizeSessionResult {
    /** The session was loaded and the user is signed in. */
    class Success(val sessionData: SignedInSession) : ActualizeSessionResult()

    object LoggedOut : ActualizeSessionResult()

    class Error(val errorCode: Int, val message: String?) : ActualizeSessionResult()

    class SignedInSession(val user: UserData)
}
