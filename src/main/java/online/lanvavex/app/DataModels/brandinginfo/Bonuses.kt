/*
 * Holds bonus amounts and a friends-bonus flag, each defaulting to zero or false.
 */
package online.lanvavex.app.DataModels.brandinginfo

data class Bonuses(
        val friendsBonus: Int = 0,
        val signupBonus: Int = 0,
        val percentForFriendsBonus: Int = 0,
        val maxFriendsBonus: Int = 0,
        val usePercentsForFriendsBonus: Boolean = false
)
