/*
 * Logs out in a fixed order: unregister the push token, start the backend sign-out, then clear the
 * local session.
 */
package online.lanvavex.app.domain.interactor

import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.data.push.PushService
import online.lanvavex.app.data.repository.SessionRepository

/**
 * Ends the session on the backend and forgets it on the device.
 */
class LogoutUseCase(
        private val restApi: RestApi,
        private val sessionRepository: SessionRepository,
        private val pushService: PushService
) {

    fun logout() {
        pushService.unregisterToken()
        restApi.signout(object : RestApi.ResponseCallback<Unit> {
            override fun onSuccess(data: Unit) {}
            override fun onDataNotAvailable(code: Int, message: String?) {}
        })
        // Both sign-out outcomes are ignored, and this runs right after the request starts. The
        // device therefore forgets the session even when the backend is unreachable.
        sessionRepository.clean()
    }
}
