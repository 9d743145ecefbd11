/*
 * RxJava predicate that returns its Boolean input, so a filter keeps only true items.
 */
package online.lanvavex.app.Activities

import io.reactivex.functions.Predicate

internal object BooleanIdentityPredicate: Predicate<Boolean> {
	override fun test(it: Boolean): Boolean = it
}
