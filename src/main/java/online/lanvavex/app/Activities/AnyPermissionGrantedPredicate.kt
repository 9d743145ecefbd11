/*
 * Passes a batch of permission results when at least one was granted; an empty list fails.
 */
package online.lanvavex.app.Activities

import com.tbruyelle.rxpermissions2.Permission
import io.reactivex.functions.Predicate

object AnyPermissionGrantedPredicate :
        Predicate<List<Permission>> {
    override fun test(it: List<Permission>) = it.any { p -> p.granted }
}
