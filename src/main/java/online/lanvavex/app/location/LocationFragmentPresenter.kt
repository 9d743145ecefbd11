/*
 * On the first attach only, tells the view to build its region list, asking for the test country
 * when beta functions are on in the user settings.
 */
package online.lanvavex.app.location

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.data.repository.UserSettingsRepository

@InjectViewState
class LocationFragmentPresenter(val userSettingsRepository: UserSettingsRepository) : MvpPresenter<LocationFragmentView>() {

    override fun onFirstViewAttach() {
        viewState.initListRegion(userSettingsRepository.isBetaFunctionsEnabled)
    }
}
