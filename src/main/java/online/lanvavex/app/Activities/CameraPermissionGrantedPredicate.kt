/*
 * Filters a boolean stream, letting only true values through unchanged.
 */
package online.lanvavex.app.Activities

import io.reactivex.functions.Predicate

object CameraPermissionGrantedPredicate : Predicate<Boolean> {
    override fun test(it: Boolean) = it
}
