/*
 * Builds the password login presenter on the first getLoginPresenter call and returns that same
 * instance after that. It draws the session repository from the session, and the other
 * repositories and the Bluetooth controller from its app and config parts.
 */
package online.lanvavex.app.presentation.di;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import online.lanvavex.app.domain.interactor.LoginInteractor;
import online.lanvavex.app.presentation.presenter.PasswordLoginPresenter;

/** The password login screen. */
public final class LoginComponent {

    private final Provider<PasswordLoginPresenter> passwordLoginPresenterProvider;

    LoginComponent(SessionComponent session) {
        // The cast gives the lambda a functional type, which the generic parameter of
        // DoubleCheck.provider cannot supply. DoubleCheck then runs the lambda only once.
        passwordLoginPresenterProvider = DoubleCheck.provider((Provider<PasswordLoginPresenter>) () -> {
            return new PasswordLoginPresenter(new LoginInteractor(), session.getSessionRepository(),
                    session.app.getUserSettingsRepository(), session.config.getBrandingDataRepository(),
                    session.app.getCarBluetoothController());
        });
    }

    public PasswordLoginPresenter getLoginPresenter() {
        return passwordLoginPresenterProvider.get();
    }
}
