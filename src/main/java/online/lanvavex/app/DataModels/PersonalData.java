/*
 * Holds a user's three name parts, email and mobile number.
 */
package online.lanvavex.app.DataModels;

public class PersonalData {
    public String mName;
    public String mSurname;
    public String mPatronymic;
    public String mEmail;
    public String mMobilePhoneNumber;
}
