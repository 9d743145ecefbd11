/*
 * Maps the numeric auth-mode code in JSON to an AuthMode value through a Gson deserializer. Code 1
 * gives Password and code 2 gives Sms. Any other number is logged through the injected analytics
 * aggregator and treated as Password.
 */
package online.lanvavex.app.DataModels.brandinginfo

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

import online.lanvavex.app.presentation.di.Injector

enum class AuthMode {
    /**
     * The declaration order does not match the JSON codes, since Sms comes first but has code 2,
     * so ordinals must not stand in for codes.
     */
    Sms, Password;

    object TypeAdapter : JsonDeserializer<AuthMode> {
        /**
         * asInt needs a numeric JSON element. A value like 3 takes the else branch and yields
         * Password.
         */
        override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): AuthMode = when (val asInt = json.asInt) {
            1 -> Password
            2 -> Sms
            else -> {
                // Unknown codes are reported and fall back to password auth
                Injector.getInstance()
                        .provideApplicationComponent()
                        .analyticAggregator
                        .logException(IllegalArgumentException("Unexpected auth mode: $asInt; Occurred in ${TypeAdapter::class.java.simpleName}"), null)
                Password
            }
        }
    }
}
