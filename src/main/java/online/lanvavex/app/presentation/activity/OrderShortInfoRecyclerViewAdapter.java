/*
 * Binds each trip in the held list to a row inflated from order_short_info_item. Every holder gets
 * the same click listener, and the currency symbol is passed in at bind time.
 */
package online.lanvavex.app.presentation.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import online.lanvavex.app.DataModels.OrderShortInfo;
import online.lanvavex.app.R;

/**
 * The trip list. It shows the list it was given, so appending to that list and notifying is
 * enough to show more rows.
 */
public class OrderShortInfoRecyclerViewAdapter extends RecyclerView.Adapter<OrderShortInfoViewHolder> {

    public interface OnListItemInteractionListener {
        void onOrderClick(OrderShortInfo orderShortInfo);
    }

    /**
     * Read on every bind, so a new value shows only on rows bound after it is set, unless the
     * caller notifies.
     */
    public String currencySymbol = "";
    private List<OrderShortInfo> mDataSet;
    private final OnListItemInteractionListener mListener;

    public OrderShortInfoRecyclerViewAdapter(ArrayList<OrderShortInfo> dataSet, OnListItemInteractionListener listener) {
        mDataSet = dataSet;
        mListener = listener;
    }

    @NonNull
    @Override
    public OrderShortInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_short_info_item, parent, false);
        return new OrderShortInfoViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderShortInfoViewHolder holder, int position) {
        holder.setDataItem(mDataSet.get(position), currencySymbol);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Only swaps the reference and does not notify, so the caller must call a notify method for
     * the rows to change.
     */
    public void setDataSet(List<OrderShortInfo> dataSet) {
        mDataSet = dataSet;
    }
}
