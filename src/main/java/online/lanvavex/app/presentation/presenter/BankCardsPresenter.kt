/*
 * Moxy presenter for the bank cards screen that turns interactor results into calls on
 * BankCardsView. Most actions turn on a progress or loading indicator, call the card interactor
 * with an anonymous callback, and on success fetch the card list again, so the view gets either
 * the list or the no-cards message. Adding a card, by the plain flow or the Google Pay flow, first
 * yields a payment page URI for the view and reloads the list once the interactor reports
 * completion. Debt payment goes to a use case through PayDebtCallback, and onDetach cancels a card
 * attach.
 */
package online.lanvavex.app.presentation.presenter

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.Analytics
import online.lanvavex.app.DataModels.BankCard
import online.lanvavex.app.data.repository.ConfigRepository
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.domain.interactor.AttachBankCardUseCase
import online.lanvavex.app.domain.interactor.BankCardOperationsInteractor
import online.lanvavex.app.domain.interactor.PayDebtUseCase
import online.lanvavex.app.presentation.view.BankCardsView

/**
 * Has Moxy generate the viewState through which every view call in this presenter goes.
 */
@InjectViewState
class BankCardsPresenter(
    private val sessionRepository: SessionRepository,
    private val bankCardOperationsInteractor: BankCardOperationsInteractor,
    private val payDebtUseCase: PayDebtUseCase,
    private val configRepository: ConfigRepository
) : MvpPresenter<BankCardsView>() {

    /**
     * Initial load: it uses showLoading rather than showProgress, and it reports a failed fetch
     * with showLoadingCardsError. The debt check runs once getCards has been called, without
     * waiting for its callback.
     */
    fun onAttach() {
        viewState.showLoading(true)
        bankCardOperationsInteractor.getCards(
            object :
                BankCardOperationsInteractor.GetCardsCallback {
                override fun onSuccess(bankCards: List<BankCard>) {
                    viewState.showLoading(false)
                    if (bankCards.isEmpty()) {
                        viewState.showNoCardsMessage()
                    } else {
                        viewState.updateCardsList(bankCards)
                    }
                }

                override fun onDataNotAvailable() {
                    viewState.showLoading(false)
                    viewState.showLoadingCardsError()
                }
            }
        )
        // With no userData, or no debt, the pay-debt view is left as it is; this code only ever
        // shows it.
        sessionRepository.userData?.let {
            if (it.hasDebt) {
                viewState.showPayDebtView(true)
            }
        }
    }

    fun onAddCardClick() {
        viewState.showProgress(true)
        bankCardOperationsInteractor.addCard(object : AttachBankCardUseCase.Callback {
            // The view opens the payment page for the URI, and the progress for this request ends
            // here.
            override fun onUriReceived(paymentPageUri: String) {
                viewState.showProgress(false)
                viewState.showAttachCardView(paymentPageUri)
            }

            // Attach finished: reload the cards so the new one appears. If that reload fails, only
            // the progress is hidden and no error is shown.
            override fun onComplete() {
                viewState.showProgress(false)
                bankCardOperationsInteractor.getCards(
                    object :
                        BankCardOperationsInteractor.GetCardsCallback {
                        override fun onSuccess(bankCards: List<BankCard>) {
                            viewState.showProgress(false)
                            if (bankCards.isEmpty()) {
                                viewState.showNoCardsMessage()
                            } else {
                                viewState.updateCardsList(bankCards)
                            }
                        }

                        override fun onDataNotAvailable() {
                            viewState.showProgress(false)
                        }
                    }
                )
            }

            override fun onLoggedOut() {
                viewState.showLoginScreen()
            }
        })
    }

    /**
     * Same flow as onAddCardClick, except that the URI goes to requestPayment instead of the
     * attach view.
     */
    fun onGPayClick() {
        viewState.showProgress(true)

        bankCardOperationsInteractor.addCard(object : AttachBankCardUseCase.Callback {
            override fun onUriReceived(paymentPageUri: String) {
                viewState.showProgress(false)
                viewState.requestPayment(paymentPageUri)
            }

            override fun onComplete() {
                viewState.showProgress(false)
                bankCardOperationsInteractor.getCards(
                    object :
                        BankCardOperationsInteractor.GetCardsCallback {
                        override fun onSuccess(bankCards: List<BankCard>) {
                            viewState.showProgress(false)
                            if (bankCards.isEmpty()) {
                                viewState.showNoCardsMessage()
                            } else {
                                viewState.updateCardsList(bankCards)
                            }
                        }

                        override fun onDataNotAvailable() {
                            viewState.showProgress(false)
                        }
                    }
                )
            }

            override fun onLoggedOut() {
                viewState.showLoginScreen()
            }
        })
    }

    /**
     * Progress stays on through both the default change and the refetch, and the callback that
     * ends the chain clears it. Unlike the other refetches, an empty list here is passed to
     * updateCardsList without the no-cards message.
     */
    fun onMakeDefaultClick(bankCard: BankCard) {
        viewState.showProgress(true)
        bankCardOperationsInteractor.makeCardDefault(
            bankCard,
            object : BankCardOperationsInteractor.Callback {
                override fun onSuccess() {
                    bankCardOperationsInteractor.getCards(
                        object :
                            BankCardOperationsInteractor.GetCardsCallback {
                            override fun onSuccess(bankCards: List<BankCard>) {
                                viewState.showProgress(false)
                                viewState.updateCardsList(bankCards)
                            }

                            override fun onDataNotAvailable() {
                                viewState.showProgress(false)
                                viewState.showLoadingCardsError()
                            }
                        }
                    )
                }

                // message may be null; it is passed to the view as it is.
                override fun onError(message: String?) {
                    viewState.showProgress(false)
                    viewState.showOperationFailedMessage(message)
                }

                override fun onLoggedOut() {
                    viewState.showLoginScreen()
                }
            }
        )
    }

    /**
     * Removal followed by a refetch. Analytics records delete_ok only when the refetch succeeds
     * and delete_error when the refetch fails. A failed removal goes to onError and logs no event.
     */
    fun onRemoveCardClick(bankCard: BankCard) {
        viewState.showProgress(true)
        bankCardOperationsInteractor.removeCard(
            bankCard,
            object : BankCardOperationsInteractor.Callback {
                override fun onSuccess() {
                    bankCardOperationsInteractor.getCards(
                        object :
                            BankCardOperationsInteractor.GetCardsCallback {
                            override fun onSuccess(bankCards: List<BankCard>) {
                                Analytics.event(Analytics.AnalyticsEvent.bankcards_delete_ok, "", 0)
                                viewState.showProgress(false)
                                if (bankCards.isEmpty()) {
                                    // The empty list is still passed, so the last card is cleared
                                    // from the list before the no-cards message shows.
                                    viewState.updateCardsList(bankCards)
                                    viewState.showNoCardsMessage()
                                } else {
                                    viewState.updateCardsList(bankCards)
                                }
                            }

                            override fun onDataNotAvailable() {
                                Analytics.event(
                                    Analytics.AnalyticsEvent.bankcards_delete_error, "", 0
                                )
                                viewState.showProgress(false)
                            }
                        }
                    )
                }

                override fun onError(message: String?) {
                    viewState.showProgress(false)
                    viewState.showOperationFailedMessage(message)
                }

                override fun onLoggedOut() {
                    viewState.showLoginScreen()
                }
            }
        )
    }

    /**
     * Reload with showProgress that can be called from outside; on failure it only hides the
     * progress.
     */
    fun getCards() {
        viewState.showProgress(true)
        bankCardOperationsInteractor.getCards(
            object :
                BankCardOperationsInteractor.GetCardsCallback {
                override fun onSuccess(bankCards: List<BankCard>?) {
                    viewState.showProgress(false)
                    // This override takes a nullable list, and !! throws NullPointerException if
                    // the interactor passes null.
                    if (bankCards!!.isEmpty()) {
                        viewState.updateCardsList(bankCards)
                        viewState.showNoCardsMessage()
                    } else {
                        viewState.updateCardsList(bankCards)
                    }
                }

                override fun onDataNotAvailable() {
                    viewState.showProgress(false)
                }
            }
        )
    }

    fun onPayDebtClick() {
        // No progress is shown here; the use case gets a PayDebtCallback built on viewState.
        payDebtUseCase.execute(PayDebtCallback(viewState))
    }

    fun isGooglePayEnabled(): Boolean {
        // Read from the config repository on each call; nothing is cached here.
        return configRepository.googlePay
    }

    fun onDetach() {
        // Tells the interactor to cancel the card attach flow when the screen detaches.
        bankCardOperationsInteractor.onCancelCardAttach()
    }
}
