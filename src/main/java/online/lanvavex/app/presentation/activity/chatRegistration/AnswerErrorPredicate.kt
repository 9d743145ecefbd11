/*
 * Passes only Result.Error items, whatever their payload type, ahead of AnswerErrorCast.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import io.reactivex.functions.Predicate

import online.lanvavex.app.data.net.BackendServiceKt.Result

object AnswerErrorPredicate : Predicate<Any> {override fun test(t: Any): Boolean = t is Result.Error<*>}
