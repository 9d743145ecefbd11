/*
 * Optional icon and popup URLs for one button, each null by default.
 */
package online.lanvavex.app.DataModels

data class MagicButton(
    val iconUrl: String? = null,
    val popupUrl: String? = null
)
