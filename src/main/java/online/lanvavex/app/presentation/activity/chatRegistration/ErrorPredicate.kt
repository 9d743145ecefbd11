/*
 * Lets through only Result.Error items of any payload type, ahead of ErrorCast.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import io.reactivex.functions.Predicate

import online.lanvavex.app.data.net.BackendServiceKt.Result

object ErrorPredicate : Predicate<Any> {override fun test(t: Any): Boolean = t is Result.Error<*>}
