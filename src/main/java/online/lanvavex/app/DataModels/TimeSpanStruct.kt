/*
 * A time span in days, hours, minutes and seconds, each defaulting to zero.
 */
package online.lanvavex.app.DataModels

data class TimeSpanStruct(
    val days: Int = 0,
    val hours: Int = 0,
    val minutes: Int = 0,
    val seconds: Int = 0
)
