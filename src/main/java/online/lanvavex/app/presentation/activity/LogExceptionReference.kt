/*
 * Function object passing each throwable it receives to the static KotlinUtils.logException.
 */
package online.lanvavex.app.presentation.activity

import online.lanvavex.app.utils.KotlinUtils

internal class LogExceptionReference(private val utils: KotlinUtils) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        KotlinUtils.logException(t)
    }
}
