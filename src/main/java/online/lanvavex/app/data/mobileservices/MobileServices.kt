/*
 * Tells whether GMS and HMS are available, one check for each.
 */
package online.lanvavex.app.data.mobileservices

interface MobileServices {
    fun isGmsAvailable(): Boolean
    fun isHmsAvailable(): Boolean
}
