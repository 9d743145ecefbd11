/*
 * Holds the chosen rating and the feedback text; a rating of 4 or more counts as high. A low
 * rating shows the feedback field, and the rate button then sends either to the store page or to
 * an e-mail carrying the rating and text. Rating and never-ask both tell the interactor the user
 * has rated, while later only closes.
 */
package online.lanvavex.app.presentation.presenter

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.domain.interactor.RateAppInteractor
import online.lanvavex.app.presentation.view.RateAppView

/**
 * Rating the app: a high rating leads to the store page, a low one to a feedback e-mail.
 */
@InjectViewState
class RateAppPresenter(private val rateAppInteractor: RateAppInteractor) : MvpPresenter<RateAppView>() {
    /**
     * Stays 0 until a rating is chosen, so rating straight away takes the low path with rating 0.
     */
    private var rating = 0
    private var feedbackMessage = ""

    fun onRatingChanged(rating: Int) {
        this.rating = rating
        // For example, 3 shows the feedback field and 4 hides it.
        viewState.showFeedbackField(!isHighRating())
    }

    fun onFeedbackMessageChanged(message: String) {
        feedbackMessage = message
    }

    fun onRateClick() {
        // Recorded before either redirect, whatever the rating.
        rateAppInteractor.userRatedApp()
        if (isHighRating()) {
            viewState.redirectToAppPage()
        } else {
            viewState.redirectToEmail(rating, feedbackMessage)
        }
    }

    fun onNeverAskClick() {
        rateAppInteractor.userRatedApp()
        viewState.close()
    }

    fun onLaterClick() {
        viewState.close()
    }

    private fun isHighRating() = rating >= HIGH_RATING

    companion object {
        /**
         * Inclusive threshold used by isHighRating.
         */
        private const val HIGH_RATING = 4
    }
}
