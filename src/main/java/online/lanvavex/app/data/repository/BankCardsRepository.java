package online.lanvavex.app.data.repository;

import java.util.List;

import online.lanvavex.app.DataModels.BankCard;
import online.lanvavex.app.DataModels.Coordinates;

/**
 * The user's bank cards and the payment page that attaches a new one.
 */
public interface BankCardsRepository {

    void getBankCards(Callback<List<BankCard>> callback);

    void removeBankCard(BankCard card, Callback<Boolean> callback);

    void makeBankCardDefault(BankCard card, Callback<Boolean> callback);

    void getPaymentUrl(Coordinates coordinates, Callback<String> callback);

    /** code is the backend's error code: 3 offline, 2 rejected (e.g. not signed in), 1 failed, 0 with a message. */
    interface Callback<T> {
        void onSuccess(T data);

        void onError(int code, String message);
    }
}
