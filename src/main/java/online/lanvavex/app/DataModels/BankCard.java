package online.lanvavex.app.DataModels;

/**
 * An attached bank card. mCardType is the payment system, 0 to 11.
 */
public class BankCard {
    public String mId = "";
    public String mBankCardNumber;
    public String mBankName;
    public int mCardType;
    public boolean mIsDefaultCard;
}
