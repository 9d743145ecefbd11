/*
 * Response with an optional result and optional 3-D Secure redirect fields, all defaulting to
 * null.
 */
package online.lanvavex.app.DataModels.addbankcard

data class CardResponse(val result: String? = null, val redirect3DS: Redirect3DS? = null) {
    data class Redirect3DS(
            val acsUrl: String? = null,
            val paReq: String? = null,
            val termUrl: String? = null,
            val mD: String? = null
    ) {
        /**
         * Returns mD unchanged under a lower-case name.
         */
        val md: String? get() = mD
    }
}
