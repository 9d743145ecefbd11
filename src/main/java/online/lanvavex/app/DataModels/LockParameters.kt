/*
 * Mutable lock settings: a type and a PIN, both null by default.
 */
package online.lanvavex.app.DataModels

data class LockParameters(
    var type: String? = null,
    var pIN: String? = null,
)
