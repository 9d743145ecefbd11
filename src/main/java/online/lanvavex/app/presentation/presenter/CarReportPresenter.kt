/*
 * Holds the user's answers about the car and the photos taken, in one CarCondition and one URI
 * list that live as long as the presenter. The toggle and comment callbacks change that
 * CarCondition in place. Both report calls hand the same object to the view, so it carries every
 * answer given so far.
 */
package online.lanvavex.app.presentation.presenter

import android.net.Uri
import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.DataModels.CarCondition
import online.lanvavex.app.presentation.view.CarReportView

/**
 * Collects the car's condition and damage photos for the report. The view's photo list is this
 * presenter's own list, so removals in the view are seen here.
 */
@InjectViewState
class CarReportPresenter : MvpPresenter<CarReportView>() {
    private val carCondition = CarCondition()
    private val photos = ArrayList<Uri>()

    val imageCount: Int
        get() = photos.size

    /**
     * Gives the view the live list itself and whether it is empty. With no photos yet, the view is
     * told to show its empty message.
     */
    fun onAttach() {
        viewState.setUpPhotoList(photos)
        viewState.showNoPhotosMessage(photos.isEmpty())
    }

    fun onReportCarProblemsClick() {
        viewState.reportCarProblems(carCondition)
    }

    /**
     * Passes the same CarCondition as the report call, with any answers already set.
     */
    fun reportCancelCarProblems() {
        viewState.reportCancelCarProblems(carCondition)
    }

    fun onIsCarBodyDamagedChange(isDamaged: Boolean) {
        carCondition.carBodyIsDamaged = isDamaged
    }

    fun onCarIsDirtyChange(isDirty: Boolean) {
        carCondition.carIsDirty = isDirty
    }

    fun onTireIsFlatChange(isFlat: Boolean) {
        carCondition.tireIsFlat = isFlat
    }

    fun onIsBrokenWindowChange(isBroken: Boolean) {
        carCondition.brokenWindow = isBroken
    }

    fun onCommentChange(comment: String) {
        carCondition.comment = comment
    }

    /**
     * Passes the count after adding, e.g. 1 for the first picture. The empty message is hidden
     * without checking, since the list cannot be empty here.
     */
    fun onPictureTaken(uri: Uri) {
        photos.add(uri)
        viewState.showNoPhotosMessage(false)
        viewState.updatePhotosList(photos.size)
    }
}
