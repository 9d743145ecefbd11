/*
 * Lists the user's bank cards in a RecyclerView, one row per card, and forwards taps on each row's
 * make-default and remove buttons to a listener. updateCards sorts a new list, diffs it against
 * the current one with DiffUtil and swaps it in, so only changed rows are redrawn. While a card is
 * being attached, a placeholder card can be appended at the end, and setDataItem shows a loading
 * view for any card whose id is empty. The adapter keeps the lists it is given rather than copies,
 * so the caller's list and this adapter's contents are the same object.
 */
package online.lanvavex.app.presentation.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import online.lanvavex.app.DataModels.BankCard;
import online.lanvavex.app.R;

public class BankCardRecyclerViewAdapter
        extends RecyclerView.Adapter<BankCardRecyclerViewAdapter.BankCardViewHolder> {

    private List<BankCard> mBankCards;
    private final OnListItemInteractionListener mListener;
    /**
     * True while the placeholder row is the last item; it guards against adding or removing the
     * placeholder twice.
     */
    private boolean isProgressItemShown;

    BankCardRecyclerViewAdapter(ArrayList<BankCard> items, OnListItemInteractionListener listener) {
        mBankCards = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public BankCardViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.bank_card_item, viewGroup, false);
        return new BankCardViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(final BankCardViewHolder holder, int position) {
        holder.setDataItem(mBankCards.get(position));
    }

    @Override
    public int getItemCount() {
        return mBankCards.size();
    }

    void updateCards(List<BankCard> newBankCards) {
        // Sorts the passed list in place: the default card goes first, and the rest are ordered by
        // card number compared as strings, so "12" sorts before "9".
        Collections.sort(newBankCards, (bankCard1, bankCard2) -> {
            if (bankCard1.mIsDefaultCard) {
                return -1;
            } else if (bankCard2.mIsDefaultCard) {
                return 1;
            } else {
                return bankCard1.mBankCardNumber.compareTo(bankCard2.mBankCardNumber);
            }
        });
        // The diff is computed against the old list before mBankCards is replaced, and the new
        // list is assigned before dispatch so that rebinding rows read the new data.
        DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(new DiffCallback(mBankCards, newBankCards));
        mBankCards = newBankCards;
        diffResult.dispatchUpdatesTo(this);
        // The new list has no placeholder, so the flag is cleared to match, and a later
        // hideCardAttachingProgress does nothing.
        isProgressItemShown = false;
    }

    void showCardAttachingProcess() {
        if (!isProgressItemShown) {
            isProgressItemShown = true;
            // Adds a new BankCard as the placeholder row at the end of the shared list.
            mBankCards.add(new BankCard());
            notifyItemInserted(mBankCards.size() - 1);
        }
    }

    void hideCardAttachingProgress() {
        if (isProgressItemShown) {
            isProgressItemShown = false;
            // Removes the last item, which showCardAttachingProcess put there, then notifies at
            // the new size, which is the index it had: with 3 cards plus the placeholder, index 3
            // is removed and the size becomes 3.
            mBankCards.remove(mBankCards.size() - 1);
            notifyItemRemoved(mBankCards.size());
        }
    }

    public interface OnListItemInteractionListener {
        void onMakeDefaultClick(BankCard bankCardObject);

        void onRemoveClick(BankCard bankCardObject);
    }

    static class BankCardViewHolder extends RecyclerView.ViewHolder {
        private final TextView mCardNumber;
        private final TextView mBankName;
        private final AppCompatImageView mCardTypeImage;
        private final AppCompatImageButton mMainCardButton;
        private final View mRemoveCardButton;
        private final View mView;
        private final OnListItemInteractionListener mListener;

        BankCardViewHolder(View view, OnListItemInteractionListener listener) {
            super(view);
            mView = view;
            mListener = listener;
            mBankName = view.findViewById(R.id.bank_name);
            mCardNumber = view.findViewById(R.id.card_number);
            mCardTypeImage = view.findViewById(R.id.card_type_image);
            mMainCardButton = view.findViewById(R.id.main_card_button);
            mRemoveCardButton = view.findViewById(R.id.remove_card_button);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mCardNumber.getText() + "'";
        }

        void setDataItem(BankCard dataItem) {
            // A card without an id is the placeholder shown while a card is being attached
            if (dataItem.mId.isEmpty()){
                // Holders are recycled, so the click listeners are cleared to stop a placeholder
                // row from firing callbacks bound to an earlier card.
                mView.findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
                mMainCardButton.setOnClickListener(null);
                mRemoveCardButton.setOnClickListener(null);
                return;
            }
            // Hides any loading view that a recycled placeholder holder may have left visible.
            mView.findViewById(R.id.loading_view).setVisibility(View.GONE);
            mBankName.setText(dataItem.mBankName);
            mCardNumber.setText(dataItem.mBankCardNumber);

            // This resource flag, which can differ by configuration, chooses between the full
            // number and its last four characters.
            boolean showShortCardNumber = itemView.getContext()
                    .getResources().getBoolean(R.bool.showShortCardNumber);

            if (showShortCardNumber) {
                if (dataItem.mBankCardNumber != null && !dataItem.mBankCardNumber.isEmpty()) {
                    // Keeps the last four characters, so "12345678" becomes "5678".
                    mCardNumber.setText(dataItem.mBankCardNumber
                            .substring(dataItem.mBankCardNumber.length() - 4));
                }
            }

            // Maps the numeric card type to an icon; several codes share the Visa and American
            // Express icons, and any code outside 0 to 11 gets the unknown icon.
            switch (dataItem.mCardType) {
                case 0:
                    mCardTypeImage.setImageResource(R.drawable.ic_card_unknown);
                    break;
                case 1:
                    mCardTypeImage.setImageResource(R.drawable.ic_card_visa);
                    break;
                case 2:
                    mCardTypeImage.setImageResource(R.drawable.ic_card_visa);
                    break;
                case 3:
                    mCardTypeImage.setImageResource(R.drawable.ic_card_master_card);
                    break;
                case 4:
                    mCardTypeImage.setImageResource(R.drawable.ic_card_maestro);
                    break;
                case 5:
                    mCardTypeImage.setImageResource(R.drawable.ic_card_american_express);
                    break;
                case 6:
                    mCardTypeImage.setImageResource(R.drawable.ic_card_visa);
                    break;
                case 7:
                    mCardTypeImage.setImageResource(R.drawable.ic_card_jcb);
                    break;
                case 8:
                    mCardTypeImage.setImageResource(R.drawable.ic_card_union_pay);
                    break;
                case 9:
                    mCardTypeImage.setImageResource(R.drawable.ic_card_mir);
                    break;
                case 10:
                    mCardTypeImage.setImageResource(R.drawable.ic_card_american_express);
                    break;
                case 11:
                    mCardTypeImage.setImageResource(R.drawable.ic_card_g_pay);
                    break;
                default:
                    mCardTypeImage.setImageResource(R.drawable.ic_card_unknown);
                    break;
            }

            if (dataItem.mIsDefaultCard) {
                mMainCardButton.setImageResource(R.drawable.ic_main_card_checked);
                mMainCardButton.setOnClickListener(null);
            } else {
                mMainCardButton.setImageResource(R.drawable.ic_main_card_unchecked);
            }

            // The listeners capture this row's card, so callbacks receive the object that was
            // bound rather than a position.
            mMainCardButton.setOnClickListener(view -> mListener.onMakeDefaultClick(dataItem));
            mRemoveCardButton.setOnClickListener(view -> mListener.onRemoveClick(dataItem));
        }

    }

    /**
     * Tells DiffUtil how to match old and new cards: identity by id, and content equality by the
     * default flag only, so a card that keeps its id and flag but changes other fields is not
     * redrawn.
     */
    private static class DiffCallback extends DiffUtil.Callback {
        List<BankCard> mOldCards;
        List<BankCard> mNewCards;

        DiffCallback(List<BankCard> oldCards, List<BankCard> newCards) {
            mOldCards = oldCards;
            mNewCards = newCards;
        }

        @Override
        public int getOldListSize() {
            return mOldCards.size();
        }

        @Override
        public int getNewListSize() {
            return mNewCards.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return mOldCards.get(oldItemPosition).mId.equals(mNewCards.get(newItemPosition).mId);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            BankCard oldCard = mOldCards.get(oldItemPosition);
            BankCard newCard = mNewCards.get(newItemPosition);

            return oldCard.mIsDefaultCard == newCard.mIsDefaultCard;
        }
    }
}
