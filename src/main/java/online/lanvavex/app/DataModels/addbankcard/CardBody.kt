/*
 * Backend request payload with a card holder name, card data and a payment system name that
 * defaults to cloudpayments.
 */
package online.lanvavex.app.DataModels.addbankcard

import online.lanvavex.app.data.net.BackendServiceKt

data class CardBody(
    val HolderName: String,
    val Data: String,
    val PaymentSystemName: String = "cloudpayments",
) : BackendServiceKt.Payload
