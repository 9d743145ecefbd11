/*
 * Plain mutable holder for a rate multiplier's id, active flag, texts and read-only flag.
 */
package online.lanvavex.app.DataModels

data class RateMultiplier (
    @JvmField var id: String = "",
    @JvmField var active: Boolean = false,
    @JvmField var displayName: String = "",
    @JvmField var description: String = "",
    var isReadOnly: Boolean = false
)
