/*
 * Implements the bank-card repository by passing each request straight to RestApi, keeping no
 * state or cache of its own. Every RestApi callback is wrapped by forward, which hands success
 * data through unchanged and turns onDataNotAvailable into onError with the same code and message.
 */
package online.lanvavex.app.data.repository

import online.lanvavex.app.DataModels.BankCard
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.data.net.RestApi

class BankCardsRepositoryImpl(private val backendService: RestApi) : BankCardsRepository {

    override fun getBankCards(callback: BankCardsRepository.Callback<List<BankCard>>) {
        backendService.getBankCards(forward(callback))
    }

    override fun removeBankCard(card: BankCard, callback: BankCardsRepository.Callback<Boolean>) {
        backendService.removeBankCard(card, forward(callback))
    }

    override fun makeBankCardDefault(card: BankCard, callback: BankCardsRepository.Callback<Boolean>) {
        backendService.makeBankCardDefault(card, forward(callback))
    }

    override fun getPaymentUrl(coordinates: Coordinates?, callback: BankCardsRepository.Callback<String>) {
        backendService.getPaymentUrl(coordinates, forward(callback))
    }

    /**
     * Builds a fresh adapter for each request and adds no thread switch, so callbacks arrive on
     * whatever thread RestApi answers on.
     */
    private fun <T> forward(callback: BankCardsRepository.Callback<T>) = object : RestApi.ResponseCallback<T> {
        override fun onSuccess(data: T) = callback.onSuccess(data)
        override fun onDataNotAvailable(code: Int, message: String?) = callback.onError(code, message)
    }
}
