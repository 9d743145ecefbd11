/*
 * Presents the profile screen: only on the first view attach, it passes the session repository's
 * current user data to the view.
 */
package online.lanvavex.app.presentation.presenter

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.presentation.view.ProfileView

@InjectViewState
class ProfilePresenter(
  val sessionRepository: SessionRepository
): MvpPresenter<ProfileView>() {

  override fun onFirstViewAttach() {
    super.onFirstViewAttach()
    viewState.showProfileData(sessionRepository.userData)
  }
}
