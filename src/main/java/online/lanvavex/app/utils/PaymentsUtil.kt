/*
 * Builds the Google Pay client and its JSON requests. createPaymentsClient gives a production
 * client, and isReadyToPay asks whether a card can be used. createPaymentDataRequest combines a
 * createTransaction object with the card method and gateway tokenization.
 */
package online.lanvavex.app.utils

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Google Pay requests for adding a card: the card is tokenized for the CloudPayments gateway, whose
 * merchant id is the publicId of the payment page.
 */
object PaymentsUtil {
    private const val GATEWAY = "cloudpayments"
    private const val CURRENCY_CODE = "RUB"

    /**
     * A getter, not a stored value: every read returns a new object, so keys put on for one
     * request never leak into the next.
     */
    private val baseRequest: JSONObject
        get() = JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)

    /**
     * Shared arrays that each card method built below reuses; nothing here modifies them.
     */
    private val allowedCardNetworks = JSONArray(listOf("MASTERCARD", "VISA"))
    private val allowedAuthMethods = JSONArray(listOf("PAN_ONLY", "CRYPTOGRAM_3DS"))

    /**
     * A new object each call, because createPaymentDataRequest adds tokenizationSpecification to
     * it while isReadyToPay sends it without one.
     */
    private fun baseCardPaymentMethod(): JSONObject = JSONObject()
        .put("type", "CARD")
        .put(
            "parameters", JSONObject()
                .put("allowedAuthMethods", allowedAuthMethods)
                .put("allowedCardNetworks", allowedCardNetworks)
        )

    /**
     * Targets the production environment, so real cards are used.
     */
    fun createPaymentsClient(activity: Activity): PaymentsClient =
        Wallet.getPaymentsClient(
            activity,
            Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build()
        )

    /**
     * The readiness check lists only the card method, with no tokenization and no transaction.
     */
    fun isReadyToPay(client: PaymentsClient): Task<Boolean> =
        client.isReadyToPay(
            IsReadyToPayRequest.fromJson(
                baseRequest.put("allowedPaymentMethods", JSONArray().put(baseCardPaymentMethod())).toString()
            )
        )

    /**
     * 1 000 000 micros are one currency unit: 1 gives "0.00", 1500000 gives "1.50".
     */
    fun microsToString(micros: Long): String =
        BigDecimal(micros).divide(BigDecimal(1000000)).setScale(2, RoundingMode.HALF_EVEN).toString()

    /**
     * price is sent as given, for example microsToString output; FINAL marks the total as one that
     * will not change.
     */
    fun createTransaction(price: String): JSONObject = JSONObject()
        .put("totalPrice", price)
        .put("totalPriceStatus", "FINAL")
        .put("currencyCode", CURRENCY_CODE)

    /**
     * paymentPageUri is the payment page address; its publicId parameter names the merchant.
     */
    fun createPaymentDataRequest(transactionInfo: JSONObject, paymentPageUri: String): PaymentDataRequest {
        // Takes the text after publicId= up to the next &, so "a=1&publicId=abc&b=2" gives "abc".
        val publicId = Regex("publicId=([^&]+)").find(paymentPageUri)?.groupValues?.get(1) ?: ""
        val cardPaymentMethod = baseCardPaymentMethod().put(
            "tokenizationSpecification", JSONObject()
                .put("type", "PAYMENT_GATEWAY")
                .put(
                    "parameters", JSONObject()
                        .put("gateway", GATEWAY)
                        .put("gatewayMerchantId", publicId)
                )
        )
        // The request carries the tokenizing card method and the transaction; fromJson parses the
        // whole string.
        return PaymentDataRequest.fromJson(
            baseRequest
                .put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod))
                .put("transactionInfo", transactionInfo)
                .toString()
        )
    }
}
