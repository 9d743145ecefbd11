/*
 * fillFrom takes the six contact fields from a RegistrationModel and assigns them one by one to
 * the matching public fields.
 */
package online.lanvavex.app.DataModels;

import online.lanvavex.app.presentation.view.RegistrationView;

/**
 * Someone who started registering and left: the contact data typed so far.
 */
public class PotentialClient {
    public String name;
    public String surname;
    public String patronymic;
    public String email;
    public String phoneNumber;
    public String promoCode;

    /**
     * Every field is overwritten, so a null in the model replaces any value an earlier call set.
     */
    public void fillFrom(RegistrationView.RegistrationModel model) {
        name = model.name;
        surname = model.surname;
        patronymic = model.patronymic;
        email = model.email;
        phoneNumber = model.phoneNumber;
        promoCode = model.promoCode;
    }
}
