/*
 * Routes the bank-card screen's requests to the repository and the attach use case, turning
 * repository callbacks into simpler outcomes. Listing drops the error code. Attaching and
 * cancelling go straight to AttachBankCardUseCase, which owns the polling. Making a card default
 * and removing one share OperationCallback: a true answer refreshes the user data, code 2 goes to
 * onLoggedOut, and every other failure, including a false answer, goes through onError.
 */
package online.lanvavex.app.domain.interactor;

import java.util.List;

import online.lanvavex.app.DataModels.BankCard;
import online.lanvavex.app.data.repository.BankCardsRepository;
import online.lanvavex.app.data.repository.SessionRepository;

/**
 * The operations of the bank-cards screen: list, attach, make default and remove.
 */
public class BankCardOperationsInteractor {

    /** The backend's code for a rejected request, which here means the session is gone. */
    private static final int CODE_REJECTED = 2;

    private final BankCardsRepository mBankCardsRepository;
    private final AttachBankCardUseCase mAttachBankCardUseCase;
    private final SessionRepository mSessionRepository;

    public BankCardOperationsInteractor(BankCardsRepository bankCardsRepository,
                                        AttachBankCardUseCase attachBankCardUseCase,
                                        SessionRepository sessionRepository) {
        mBankCardsRepository = bankCardsRepository;
        mAttachBankCardUseCase = attachBankCardUseCase;
        mSessionRepository = sessionRepository;
    }

    public void getCards(GetCardsCallback callback) {
        mBankCardsRepository.getBankCards(new BankCardsRepository.Callback<List<BankCard>>() {
            @Override
            public void onSuccess(List<BankCard> cards) {
                callback.onSuccess(cards);
            }

            @Override
            public void onError(int code, String message) {
                callback.onDataNotAvailable();
            }
        });
    }

    /**
     * Callbacks reach the caller unchanged, including the payment page address. A second call
     * replaces any attach still running.
     */
    public void addCard(AttachBankCardUseCase.Callback callback) {
        mAttachBankCardUseCase.execute(callback);
    }

    public void makeCardDefault(BankCard card, Callback callback) {
        mBankCardsRepository.makeBankCardDefault(card, new OperationCallback(callback));
    }

    public void removeCard(BankCard card, Callback callback) {
        mBankCardsRepository.removeBankCard(card, new OperationCallback(callback));
    }

    /**
     * Stops the polling; callbacks for the cancelled attempt no longer reach the screen
     * afterwards.
     */
    public void onCancelCardAttach() {
        mAttachBankCardUseCase.cancel();
    }

    /**
     * An inner class rather than a static one, because it reads mSessionRepository of the
     * enclosing interactor.
     */
    private class OperationCallback implements BankCardsRepository.Callback<Boolean> {
        private final Callback mCallback;

        OperationCallback(Callback callback) {
            mCallback = callback;
        }

        @Override
        public void onSuccess(Boolean done) {
            // Boolean.TRUE.equals also treats a null answer as failure instead of throwing while
            // unboxing.
            if (Boolean.TRUE.equals(done)) {
                // The user's hasBankCard may have changed.
                mSessionRepository.refreshUserData();
                mCallback.onSuccess();
            } else {
                // A false or null answer comes without a backend message, so onError gets null.
                mCallback.onError(null);
            }
        }

        @Override
        public void onError(int code, String message) {
            if (code == CODE_REJECTED) {
                mCallback.onLoggedOut();
            } else {
                // The message can be null, since BankCardsRepositoryImpl forwards the backend's
                // nullable message as it is.
                mCallback.onError(message);
            }
        }
    }

    public interface GetCardsCallback {
        void onSuccess(List<BankCard> bankCards);

        void onDataNotAvailable();
    }

    /**
     * Outcome of making a card default or removing it.
     */
    public interface Callback {
        void onSuccess();

        void onError(String message);

        void onLoggedOut();
    }
}
