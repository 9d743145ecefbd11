/*
 * Runs one card-attach flow at a time, tracked by the attempt field. execute counts the current
 * cards, asks for a payment page at the device location, hands its address to the caller, then
 * reruns the Attempt on the main looper every three seconds. Every callback first checks that its
 * attempt is still current, so answers arriving after cancel or a newer execute are ignored. Code
 * 2 ends the flow as logged out; other failures end it as complete, except during polling, where
 * they are retried.
 */
package online.lanvavex.app.domain.interactor

import android.os.Handler
import android.os.Looper
import online.lanvavex.app.DataModels.BankCard
import online.lanvavex.app.data.AnalyticAggregator
import online.lanvavex.app.data.LocationService
import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.data.repository.BankCardsRepository
import online.lanvavex.app.data.repository.SessionRepository

/**
 * Attaching a bank card: the backend gives a payment page, which the user fills in outside the
 * app's screens; the card list is then polled until a new card appears. cancel() stops waiting.
 */
class AttachBankCardUseCase(
        private val restApi: RestApi,
        private val analyticAggregator: AnalyticAggregator,
        private val sessionRepository: SessionRepository,
        private val bankCardsRepository: BankCardsRepository,
        private val locationService: LocationService
) {

    /**
     * The Attempt is posted here as a Runnable, so polls start on the main thread and cancel can
     * remove a pending one.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The only attempt whose callbacks may act. It is set to null on cancel, completion or
     * failure, and each callback compares against it by identity.
     */
    private var attempt: Attempt? = null

    fun execute(callback: Callback) {
        // Ends any earlier attempt first, so a second execute replaces a running flow rather than
        // joining it.
        cancel()
        val current = Attempt(callback)
        attempt = current
        bankCardsRepository.getBankCards(object : BankCardsRepository.Callback<List<BankCard>> {
            override fun onSuccess(data: List<BankCard>) {
                if (attempt !== current) return
                // This is the baseline for polling: with 2 cards now, a poll returning 3 completes
                // the attach, while 2 keeps polling.
                current.knownCards = data.size
                requestPaymentPage(current)
            }

            override fun onError(code: Int, message: String?) = current.fail(code, message)
        })
    }

    fun cancel() {
        // Removes a poll that is still waiting. A request already in flight still answers, but its
        // attempt is no longer current, so it returns early.
        attempt?.let { handler.removeCallbacks(it) }
        attempt = null
    }

    private fun requestPaymentPage(current: Attempt) {
        bankCardsRepository.getPaymentUrl(locationService.location, object : BankCardsRepository.Callback<String> {
            override fun onSuccess(data: String) {
                if (attempt !== current) return
                current.callback.onUriReceived(data)
                // The first poll runs three seconds after the page address is handed out.
                handler.postDelayed(current, POLL_PERIOD_MS)
            }

            override fun onError(code: Int, message: String?) = current.fail(code, message)
        })
    }

    private inner class Attempt(val callback: Callback) : Runnable {
        var knownCards = 0

        /** One poll of the card list; a new card completes the attach. */
        override fun run() {
            bankCardsRepository.getBankCards(object : BankCardsRepository.Callback<List<BankCard>> {
                override fun onSuccess(data: List<BankCard>) {
                    if (attempt !== this@Attempt) return
                    // Only growth counts, so a card removed elsewhere in the meantime keeps the
                    // size at or below the baseline and polling goes on.
                    if (data.size > knownCards) {
                        attempt = null
                        // Refreshes without a callback, so the session picks up the new card in
                        // the background while onComplete fires at once.
                        sessionRepository.refreshUserData()
                        callback.onComplete()
                    } else {
                        handler.postDelayed(this@Attempt, POLL_PERIOD_MS)
                    }
                }

                override fun onError(code: Int, message: String?) {
                    if (attempt !== this@Attempt) return
                    if (code == CODE_REJECTED) fail(code, message) else handler.postDelayed(this@Attempt, POLL_PERIOD_MS)
                }
            })
        }

        fun fail(code: Int, message: String?) {
            // Ignores failures of a replaced or cancelled attempt, so one flow reports at most
            // once.
            if (attempt !== this) return
            attempt = null
            if (code == CODE_REJECTED) {
                callback.onLoggedOut()
            } else {
                analyticAggregator.writeLog("Bank card attach failed: $code $message")
                // Failures other than a rejected session end the flow through onComplete too,
                // after being written to the analytics log.
                callback.onComplete()
            }
        }
    }

    interface Callback {
        fun onUriReceived(paymentPageUri: String)
        fun onComplete()
        fun onLoggedOut()
    }

    companion object {
        /**
         * Each poll reschedules only after its answer arrives, so this is the gap between one
         * answer and the next request, not a fixed rate.
         */
        private const val POLL_PERIOD_MS = 3000L
        /** The backend's code for a rejected request, which here means the session is gone. */
        private const val CODE_REJECTED = 2
    }
}
