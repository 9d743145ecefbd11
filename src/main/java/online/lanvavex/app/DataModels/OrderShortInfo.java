package online.lanvavex.app.DataModels;

/**
 * A past order as the trips list shows it; mTotalRun is in metres.
 */
public class OrderShortInfo {
    public String mOrderId;
    public String mCarRegNumber;
    public String mBookDateTime;
    public String mEndDateTime;
    public String mDuration;
    public String mTotalCost;
    public double mTotalRun;
}
