/*
 * Joins a count with a singular or plural string resource to build part of a confirm dialog title.
 */
package online.lanvavex.app.Activities

internal class ConfirmDialogTitleFormatter(
    private val mapActivity: MapActivity,
    private val bluetoothState: Int,
    private val confirmCode: Int,
    private val freeBookMinutes: Int
) : (Int, Int, Int) -> String? {
    override fun invoke(value: Int, oneId: Int, moreId: Int): String? {
        // Zero gives null, so callers can leave this part out.
        if (value == 0) {
            return null
        }
        // For example, 1 gives "1 " plus the oneId string and 5 gives "5 " plus the moreId string;
        // negative counts also use moreId.
        return if (value == 1)
        value.toString() + " " + this.mapActivity.getString(oneId)
        else value.toString() + " " + this.mapActivity.getString(moreId)
    }
}
