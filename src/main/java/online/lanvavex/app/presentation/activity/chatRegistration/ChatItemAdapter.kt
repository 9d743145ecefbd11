/*
 * Shows a list of ChatItem values in a RecyclerView. Assigning items diffs the old and new lists,
 * dispatches the changes and then calls scrollToBottom. Each item's ItemType ordinal is its view
 * type, which onCreateViewHolder maps back to inflate the layout and build the holder. Binding and
 * attaching are handed to the item, and detaching clears the holder's subscriptions.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import online.lanvavex.app.presentation.activity.chatRegistration.ChatRegistrationActivity.ChatItem
import online.lanvavex.app.presentation.activity.chatRegistration.ChatRegistrationActivity.Holder
import online.lanvavex.app.presentation.activity.chatRegistration.ChatRegistrationActivity.ItemType
import kotlin.properties.Delegates

internal class ChatItemAdapter(private val activity: ChatRegistrationActivity, private val scrollToBottom: RegistrationScroller) : RecyclerView.Adapter<ChatRegistrationActivity.Holder>() {

    var items by Delegates.observable<List<ChatItem>>(listOf()) { _, oldItems, newItems ->
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            // Items are matched by index alone, so a changed entry at the same index is reported
            // as a change, never as a move or an insert.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldItemPosition == newItemPosition
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = newItems.size
            // Content equality relies on ChatItem's own equals.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldItems[oldItemPosition] == newItems[newItemPosition]
        }).dispatchUpdatesTo(this)
        // This runs after every assignment, even when the new list equals the old one.
        scrollToBottom()
    }

    override fun getItemCount() = items.size
    override fun getItemViewType(position: Int) = items[position].type.ordinal

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int) = ItemType.values()[viewType].run {
        activity.layoutInflater.inflate(layout, viewGroup, false).let { newHolder(it) }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        items[position].bind(holder, activity)
    }

    override fun onViewAttachedToWindow(holder: Holder) {
        super.onViewAttachedToWindow(holder)
        // getOrNull returns null for a position outside the list, such as -1 (NO_POSITION), so
        // nothing is called then.
        items.getOrNull(holder.adapterPosition)?.onViewAttachedToWindow(holder, activity)
    }

    override fun onViewDetachedFromWindow(holder: Holder) {
        // Subscriptions made while the view was attached end when it leaves the window.
        holder.compositeDisposable.clear()
        super.onViewDetachedFromWindow(holder)
    }
}
