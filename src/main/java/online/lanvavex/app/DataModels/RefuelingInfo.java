package online.lanvavex.app.DataModels;

import com.google.gson.annotations.SerializedName;

/**
 * How to refuel the rented car: the fuel card, its PIN, the fuel and how much is needed.
 */
public class RefuelingInfo {
    @SerializedName("cardNumber")
    public String mCardNumber;
    @SerializedName("pinCode")
    public String mPinCode;
    @SerializedName("fuelType")
    public String mFuelType;
    /** HTML. */
    @SerializedName("description")
    public String mDescription;
    @SerializedName("message")
    public String mMessage;
    @SerializedName("needToRefillLiters")
    public double mNeedToRefillLiters;
    @SerializedName("isSuccess")
    public boolean mIsSuccess;
}
