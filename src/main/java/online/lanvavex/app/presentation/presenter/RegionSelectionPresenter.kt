/*
 * On the first view attach only, initialises the region list with the beta-functions flag from the
 * user settings.
 */
package online.lanvavex.app.presentation.presenter

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.data.repository.UserSettingsRepository
import online.lanvavex.app.presentation.view.RegionSelectionView

@InjectViewState
class RegionSelectionPresenter(private val userSettingsRepository: UserSettingsRepository) : MvpPresenter<RegionSelectionView>() {

    override fun onFirstViewAttach() {
        viewState.initListRegion(userSettingsRepository.isBetaFunctionsEnabled)
    }
}
