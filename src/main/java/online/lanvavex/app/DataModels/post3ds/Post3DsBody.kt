/*
 * Payload pairing a transaction id with its PaRes value; the payment system name has a default.
 */
package online.lanvavex.app.DataModels.post3ds

import online.lanvavex.app.data.net.BackendServiceKt.Payload

class Post3DsBody(
    val TransactionId: String,
    val PaRes: String,
    val PaymentSystemName: String = "cloudpayments",
) : Payload
