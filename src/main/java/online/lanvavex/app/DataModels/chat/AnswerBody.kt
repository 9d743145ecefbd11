/*
 * Carries one chat answer to the backend as a Payload; only Idfa may be omitted.
 */
package online.lanvavex.app.DataModels.chat

import online.lanvavex.app.data.net.BackendServiceKt.Payload

class AnswerBody (
    val Id: String,
    val Data: String,
    val AdvertisingId: String,
    val BundleId: String,
    val UniqueDeviceId: String,
    val Idfa: String? = null
) : Payload
