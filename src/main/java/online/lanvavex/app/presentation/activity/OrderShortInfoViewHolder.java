/*
 * Fills one list row with a trip summary and reports taps on that row through the listener
 * supplied by the adapter. The constructor looks up the row's text views once, and setDataItem
 * then writes the values of whichever order the row is currently bound to.
 */
package online.lanvavex.app.presentation.activity;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import online.lanvavex.app.DataModels.OrderShortInfo;
import online.lanvavex.app.R;

class OrderShortInfoViewHolder extends RecyclerView.ViewHolder {
    private final OrderShortInfoRecyclerViewAdapter.OnListItemInteractionListener mListener;
    private final View mView;
    private final TextView mCarRegNumber;
    private final TextView mTotalCost;
    private final TextView mStartRentTime;
    private final TextView mEndRentTime;
    private final TextView mRentDuration;
    private final TextView mTotalRunDistance;
    /**
     * Replaced on every bind. The click lambda reads this field when the click happens, not when
     * it was created, so a recycled row reports the order it shows now.
     */
    private OrderShortInfo mOrderShortInfo;

    OrderShortInfoViewHolder(View view, OrderShortInfoRecyclerViewAdapter.OnListItemInteractionListener listener) {
        super(view);
        mListener = listener;
        mView = view;
        mCarRegNumber = view.findViewById(R.id.orderCarNumber);
        mTotalCost = view.findViewById(R.id.total_cost);
        mStartRentTime = view.findViewById(R.id.start_rent_time);
        mEndRentTime = view.findViewById(R.id.end_rent_time);
        mRentDuration = view.findViewById(R.id.rent_duration);
        mTotalRunDistance = view.findViewById(R.id.total_run_distance);
    }

    @Override
    public String toString() {
        // Appends the displayed cost text to the default description, which helps identify a
        // holder in logs.
        return super.toString() + " '" + mTotalCost.getText() + "'";
    }

    void setDataItem(OrderShortInfo orderShortInfo, String currencySymbol) {
        mView.setOnClickListener(view -> mListener.onOrderClick(mOrderShortInfo));
        mOrderShortInfo = orderShortInfo;
        mCarRegNumber.setText(mOrderShortInfo.mCarRegNumber);
        // The cost and the currency symbol are joined with a single space.
        mTotalCost.setText(mOrderShortInfo.mTotalCost + " " + currencySymbol);
        mStartRentTime.setText(mOrderShortInfo.mBookDateTime);
        mEndRentTime.setText(mOrderShortInfo.mEndDateTime);
        mRentDuration.setText(mOrderShortInfo.mDuration);
        // The int cast truncates the run value before formatting, so 1234.9 appears as 1234
        // followed by the R.string.m text.
        mTotalRunDistance.setText(String.format(
                "%s %s",
                (int)mOrderShortInfo.mTotalRun,
                itemView.getContext().getResources().getString(R.string.m)
        ));
    }
}
