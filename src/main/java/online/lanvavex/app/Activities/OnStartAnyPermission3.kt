/*
 * Passes any non-empty list of permission results, whether or not any were granted.
 */
package online.lanvavex.app.Activities

import com.tbruyelle.rxpermissions2.Permission
import io.reactivex.functions.Predicate

object OnStartAnyPermission3 :
        Predicate<List<Permission>> {
    override fun test(it: List<Permission>) = it.any()
}
