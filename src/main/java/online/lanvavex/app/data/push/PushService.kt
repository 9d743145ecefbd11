/*
 * Declares push token registration, conditional resending against a server-side id, and removal.
 */
package online.lanvavex.app.data.push

interface PushService {
    fun resetFirst()
    fun registerToken(token: String)
    fun sendTokenIfNeeded(serverFcmId: String?)
    fun unregisterToken()
}
