/*
 * Mutable value holder of yes/no damage and cleanliness flags plus a free-text comment, all
 * defaulting to false or empty.
 */
package online.lanvavex.app.DataModels

data class CarCondition(
    var carBodyIsDamaged: Boolean = false,
    var tireIsFlat: Boolean = false,
    var brokenWindow: Boolean = false,
    var carIsDirty: Boolean = false,
    var comment: String = "",
    var isSmoked: Boolean = false,
    var isCritical: Boolean = false,
    var noDocuments: Boolean = false
)
