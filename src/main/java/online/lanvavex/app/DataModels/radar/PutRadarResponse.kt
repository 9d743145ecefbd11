/*
 * Response model with a result string, a nested status (code, message, success flag) and user
 * data; every field has a default, so an empty instance can be built.
 */
package online.lanvavex.app.DataModels.radar

import online.lanvavex.app.DataModels.UserData

class PutRadarResponse (
    val result: String = "",
    val response: Response = Response(),
    val user: UserData = UserData(),
)
{
    class Response (
        val code: Int = 0,
        val userMessage: String = "",
        val isSuccess: Boolean = false,
    )
}
