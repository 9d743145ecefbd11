/*
 * Holds optional social network handles; each field defaults to null when absent.
 */
package online.lanvavex.app.DataModels.brandinginfo

data class SocialMedia(val vk:String? = null, val fb:String? = null, val telegram:String? = null, val instagram:String? = null)
