/*
 * Describes one sign-up document by name, confirmation text and URL.
 */
package online.lanvavex.app.DataModels.brandinginfo

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

data class SignUpDocuments(
    val documentName: String = "",
    val confirmationString: String = "",
    val url: String = ""
) {
    companion object {
        /**
         * Lazily built Gson Type for List<SignUpDocuments>, since erasure removes a generic list's
         * element type at runtime.
         */
        val typeToken: Type by lazy {
            object : TypeToken<List<SignUpDocuments>>() {}.type!!
        }
    }
}
