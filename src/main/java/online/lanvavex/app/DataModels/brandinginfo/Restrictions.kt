/*
 * Holds sign-up limits, defaulting to a zero minimum age and empty driving experience.
 */
package online.lanvavex.app.DataModels.brandinginfo

data class Restrictions(
    val minAge: Int = 0,
    val minDrivingExperience: String = ""
)
