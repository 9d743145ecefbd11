/*
 * Unwraps a NullableWrapper to its SessionData value, which may be null.
 */
package online.lanvavex.app.Activities

import online.lanvavex.app.DataModels.SessionData
import online.lanvavex.app.utils.NullableWrapper

object OnCreateSessionValue32 : (NullableWrapper<SessionData>) -> SessionData? {
    override fun invoke(it: NullableWrapper<SessionData>) = it.value
}
