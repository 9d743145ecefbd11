package online.lanvavex.app.presentation.presenter

import online.lanvavex.app.domain.interactor.PayDebtUseCase
import online.lanvavex.app.presentation.view.BankCardsView

/**
 * Reports the debt payment from the bank cards screen: the pay-debt panel goes away once paid, and
 * a failure shows the server's text (or the generic one).
 */
class PayDebtCallback(private val view: BankCardsView) : PayDebtUseCase.Callback {
    override fun onSuccess() {
        view.showPayDebtView(false)
        view.showDebtPaidMessage()
    }

    override fun onError(informError: String?) {
        view.showMessage(informError)
    }
}
