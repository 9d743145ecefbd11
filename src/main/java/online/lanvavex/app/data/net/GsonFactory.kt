/*
 * Builds a Gson instance that keeps HTML characters unescaped and uses custom adapters for Joda
 * LocalDateTime, DateTime, LockParameters and AuthMode. Each invoke returns a newly built
 * instance.
 */
package online.lanvavex.app.data.net

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import online.lanvavex.app.DataModels.LockParameters
import online.lanvavex.app.DataModels.brandinginfo.AuthMode
import org.joda.time.DateTime
import org.joda.time.LocalDateTime

internal  object GsonFactory : () -> Gson {

    /**
     * Disabling HTML escaping keeps characters such as < and = literal in the output instead of
     * writing them as unicode escapes.
     */
    override fun invoke(): Gson = GsonBuilder()
        .disableHtmlEscaping()
        .registerTypeAdapter(LocalDateTime::class.java, BackendServiceKt.LocalDateTimeTypeConverter)
        .registerTypeAdapter(LockParameters::class.java, BackendServiceKt.LockParamsTypeConverter)
        .registerTypeAdapter(DateTime::class.java, BackendServiceKt.DateTimeTypeConverter)
        .registerTypeAdapter(AuthMode::class.java, AuthMode.TypeAdapter).create()!!

}
