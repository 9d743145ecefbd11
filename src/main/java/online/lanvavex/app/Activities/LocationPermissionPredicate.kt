/*
 * Passes only permissions whose name contains LOCATION and which were granted, so denials and
 * unrelated permissions are dropped.
 */
package online.lanvavex.app.Activities

import com.tbruyelle.rxpermissions2.Permission

import io.reactivex.functions.Predicate

internal object LocationPermissionPredicate: Predicate<Permission> {
	override fun test(permission: Permission): Boolean = permission.name.contains("LOCATION") && permission.granted
}
