package online.lanvavex.app.Activities

import online.lanvavex.app.DataModels.RentByQrResponse
import online.lanvavex.app.data.net.BackendServiceKt

/**
 * Answer to a QR code scanned on the map. status "0" means the code was accepted; a failed
 * request leaves status null and carries the error text.
 */
data class QrCodeResult(
    val status: String?,
    val error: String?,
    val carid: String?,
    val usedCarQR: Int = 0,
    val commandQR: String? = null,
    val parkIdQR: String? = null
) {
    companion object {
        @JvmStatic
        fun from(result: BackendServiceKt.Result<RentByQrResponse>): QrCodeResult = when (result) {
            is BackendServiceKt.Result.Success -> {
                val response = result.response
                if (response.response?.isSuccess == true) {
                    QrCodeResult("0", null, response.user?.order?.car?.id)
                } else {
                    QrCodeResult(null, response.response?.userMessage ?: "", null)
                }
            }
            is BackendServiceKt.Result.Error -> QrCodeResult(null, result.message ?: "", null)
        }
    }
}
