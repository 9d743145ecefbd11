/*
 * Passes only Result.Success items of any payload type, ahead of SuccessCast.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import io.reactivex.functions.Predicate

import online.lanvavex.app.data.net.BackendServiceKt.Result

object SuccessPredicate : Predicate<Any> {override fun test(t: Any): Boolean = t is Result.Success<*>}
