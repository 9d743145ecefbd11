/*
 * Declares the signed-in state that the use cases share: nullable accessors for the session, user,
 * selected car and order state, an Observable of NullableWrapper values for session changes, and
 * the network calls that fill them. SMS sign-in stores a session through setSessionData and then
 * calls updateNegativeBalanceFlag. Card changes and sign-up trigger refreshUserData, and logout
 * ends with clean.
 */
package online.lanvavex.app.data.repository;

import androidx.annotation.Nullable;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import online.lanvavex.app.Activities.ActualizeSessionResult;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DataModels.PersonalData;
import online.lanvavex.app.DataModels.SessionData;
import online.lanvavex.app.DataModels.UserData;
import online.lanvavex.app.presentation.view.RegistrationView;
import online.lanvavex.app.utils.NullableWrapper;

/**
 * The signed-in session: the user, the order and the car the user has selected.
 */
public interface SessionRepository {

    @Nullable
    SessionData getSessionData();

    void setSessionData(@Nullable SessionData sessionData);

    Observable<NullableWrapper<SessionData>> getObservable();

    @Nullable
    CarData getSelectedCar();

    void setSelectedCar(@Nullable CarData car);

    @Nullable
    OrderState getOrderState();

    @Nullable
    UserData getUserData();

    void setUserData(@Nullable UserData userData);

    boolean isLoggedIn();

    /** Whether the current order is parked. */
    boolean isParked();

    void signUp(RegistrationView.RegistrationModel registrationModel, SignUpCallback signUpCallback);

    void signIn(String login, String password, SignInCallback signInCallback);

    /**
     * Accepts a null callback. The no-argument default below passes null, which the bank-card code
     * uses to refresh without waiting for the result.
     */
    void refreshUserData(@Nullable RefreshCallback refreshCallback);

    default void refreshUserData() {
        refreshUserData(null);
    }

    /** Loads the session from the backend again and stores it; the callback runs on the main thread. */
    Disposable actualizeSessionData(Function1<ActualizeSessionResult, Unit> callback);

    void cancelWork();

    boolean hasOrder();

    void getPersonalData(GetPersonalDataCallback getPersonalDataCallback);

    /**
     * CheckPenaltyUseCase reads this right after a successful refresh to get the car's position;
     * null there means there is no car to check.
     */
    @Nullable
    CarData car();

    /**
     * LogoutUseCase calls this right after starting the backend sign-out, without waiting for its
     * answer.
     */
    void clean();

    boolean needToShowNegativeBalanceWarning();

    void setIsNeedToShowNegativeBalanceWarning();

    void updateNegativeBalanceFlag();

    /**
     * There are three outcomes: fresh session data, a session no longer signed in, or a failure
     * whose flag hints whether repeating may help. RegisterUserUseCase maps the last two to codes
     * 2 and 1.
     */
    interface RefreshCallback {
        void onSuccess(SessionData sessionData);

        void onLoggedOut();

        void onDataNotAvailable(boolean retryIsProbablyHelpful);
    }

    interface SignInCallback {
        void onSignInSuccess(SessionData sessionData);

        void onError(int code, String message);
    }

    interface SignUpCallback {
        void onSignUpSuccess();

        void onFail(int code, @Nullable String message);
    }

    interface GetPersonalDataCallback {
        void onSuccess(PersonalData personalData);

        void onDataNotAvailableError();
    }
}
