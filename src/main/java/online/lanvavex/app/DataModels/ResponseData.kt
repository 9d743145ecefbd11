/*
 * Holds a backend reply's success flag and user message; either may be null.
 */
package online.lanvavex.app.DataModels

data class ResponseData(
    @JvmField val isSuccess: Boolean? = null,
    @JvmField val userMessage: String? = null
)
