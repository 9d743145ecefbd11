/*
 * Holds company name and contact fields, each defaulting to an empty string.
 */
package online.lanvavex.app.DataModels.brandinginfo

data class Company(
    val name: String = "",
    val phoneNumber: String = "",
    val email: String = ""
)
