/*
 * Shows a bottom sheet where the user picks a radar time window in ten-minute steps from a
 * snapping vertical list. On apply, it pushes the chosen value into the hosting RadarActivity's
 * minutesRelay. The list comes from the cached branding settings' maximum radar time, with two
 * blank rows at each end so the first and last minute values can reach the row two below the top
 * visible one. onViewCreated wires the list and buttons, onStart tints the window, onResume swaps
 * in a behaviour that ignores drags, and onDestroyView disposes the click subscriptions.
 */
package online.lanvavex.app.radar

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import online.lanvavex.app.R
import online.lanvavex.app.data.repository.BrandingDataRepository
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.utils.loggedClicks

class RadarTimeBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * Holds the click subscriptions made in onViewCreated; it is cleared in onDestroyView so a
     * recreated view does not keep the old handlers alive.
     */
    private val viewCreatedDisposable = CompositeDisposable()

    private val brandingDataRepository: BrandingDataRepository by lazy {
        Injector.getInstance().provideConfigComponent().brandingDataRepository
    }

    /**
     * Casts the host on each access, so showing this fragment from any other activity throws
     * ClassCastException when a handler runs.
     */
    private val radarActivity: RadarActivity
        get() = requireActivity() as RadarActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(
            R.layout.fragment_radar_time_bottom_sheet_dialog,
            container,
            true
        )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(requireContext())
        val adapter = MinuteAdapter()

        requireView().findViewById<RecyclerView>(R.id.radarTimeSelection).apply {
            this.layoutManager = layoutManager
            this.adapter = adapter
        }

        // indexOfFirst returns -1 when the relay's current value matches no row, for example a
        // value above the maximum or not a multiple of ten. Example: with a 60-minute maximum,
        // items are [E, E, 60, 50, 40, 30, 20, 10, E, E]. The current value 30 sits at index 5, so
        // the list scrolls to 3 and 30 lands two rows below the top.
        val selectedIndex = adapter.items.indexOfFirst {
            it is MinuteItem && radarActivity.minutesRelay.value == it.minutes
        }
        // Two empty padding items precede the minute entries
        requireView().findViewById<RecyclerView>(R.id.radarTimeSelection).apply {
            scrollToPosition(selectedIndex - 2)
        }

        // LinearSnapHelper settles the nearest row at the centre after a fling. That keeps the row
        // two past the first visible one lined up with what Apply reads.
        val helper: SnapHelper = LinearSnapHelper()
        helper.attachToRecyclerView(requireView().findViewById(R.id.radarTimeSelection))
        requireView().findViewById<RecyclerView>(R.id.radarTimeSelection).onFlingListener = helper

        // Apply reads the item two past the first visible position, mirroring the scroll offset
        // above. If that item is a padding row or out of range, the relay is left unchanged, but
        // the dialog still closes.
        requireView().findViewById<MaterialButton>(R.id.radarTimeApply).loggedClicks()
            .subscribe {
                (adapter.items.getOrNull(layoutManager.findFirstVisibleItemPosition() + 2) as? MinuteItem)
                    ?.let { radarActivity.minutesRelay.accept(it.minutes) }
                dismiss()
            }.addTo(viewCreatedDisposable)

        requireView().findViewById<MaterialButton>(R.id.radarTimeBack).loggedClicks()
            .subscribe {
                dismiss()
            }.addTo(viewCreatedDisposable)
    }

    override fun onStart() {
        super.onStart()

        // Uses the primary colour at alpha 100 of 255 as the window background, with no dim, so
        // the screen behind stays visible through a light tint.
        val rgb = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        val argb = Color.argb(100, Color.red(rgb), Color.green(rgb), Color.blue(rgb))
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(argb))
        dialog!!.window!!.setDimAmount(0.0f)
    }

    /**
     * Installs NoScrollBehavior on the sheet container on every resume, so dragging cannot move or
     * hide the sheet.
     */
    override fun onResume() {
        super.onResume()

        (dialog!!.window!!.findViewById<View>(R.id.design_bottom_sheet).layoutParams as CoordinatorLayout.LayoutParams)
            .behavior = NoScrollBehavior(requireContext(), null)
    }

    override fun onDestroyView() {
        viewCreatedDisposable.clear()

        super.onDestroyView()
    }

    /**
     * Returns false from every touch and nested-scroll hook and ignores pre-scroll and stop.
     * Neither direct touches nor the inner RecyclerView's nested scrolling move the sheet, while
     * the list still scrolls itself.
     */
    private class NoScrollBehavior(context: Context, attrs: AttributeSet?) :
        BottomSheetBehavior<View>(context, attrs) {
        override fun onInterceptTouchEvent(
            parent: CoordinatorLayout,
            child: View,
            event: MotionEvent
        ): Boolean =
            false

        override fun onTouchEvent(
            parent: CoordinatorLayout,
            child: View,
            event: MotionEvent
        ): Boolean =
            false

        override fun onStartNestedScroll(
            coordinatorLayout: CoordinatorLayout,
            child: View,
            directTargetChild: View,
            target: View,
            axes: Int,
            type: Int
        ): Boolean =
            false

        override fun onNestedPreScroll(
            coordinatorLayout: CoordinatorLayout,
            child: View,
            target: View,
            dx: Int,
            dy: Int,
            consumed: IntArray,
            type: Int
        ) {
        }

        override fun onNestedPreFling(
            coordinatorLayout: CoordinatorLayout,
            child: View,
            target: View,
            velocityX: Float,
            velocityY: Float
        ): Boolean =
            false

        override fun onStopNestedScroll(
            coordinatorLayout: CoordinatorLayout,
            child: View,
            target: View,
            type: Int
        ) {
        }
    }

    companion object {
        fun newInstance(): RadarTimeBottomSheetDialogFragment = RadarTimeBottomSheetDialogFragment()
    }

    private inner class MinuteAdapter : RecyclerView.Adapter<Holder>() {
        val items: List<Item> = run {
            // Turns days and hours into minutes, then into ten-minute steps by integer division.
            // Example: 1 day 2 hours gives (24 + 2) × 60 = 1560 minutes, which is 156 steps.
            val max = brandingDataRepository.cachedBrandingInfo!!.settings.carRadar.maxRadarTime.let {
                (it.days * 24 + it.hours)*60
            }/10

            // Lists values from largest to smallest: 1560, 1550, …, 10. A zero maximum gives an
            // empty range, leaving only the four padding rows.
            val minutes = (max downTo 1).map { it * 10 }

            (1..2).map { EmptyItem } + minutes.map { MinuteItem(it) } + (1..2).map { EmptyItem }
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = layoutInflater.inflate(R.layout.item_time_dialog, parent, false)

            val holder = Holder(view)

            return holder
        }

        /**
         * Delegates binding to the item itself, so one view type and one layout serve both minute
         * and padding rows.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            items[position].bind(holder)
        }
    }

    private class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val radarTimeItemText: TextView = itemView.findViewById(R.id.radarTimeItemText)
    }

    private interface Item {
        fun bind(holder: Holder)
    }

    private inner class MinuteItem(val minutes: Int) : Item {
        override fun bind(holder: Holder) {
            // Text is the number, a space, then the localized minutes word, for example "30"
            // followed by that string.
            holder.radarTimeItemText.text = "$minutes ${resources.getString(R.string.minutes)}"
        }
    }

    /**
     * Writes empty text so a recycled holder that last showed a minute value is blanked.
     */
    private object EmptyItem : Item {
        override fun bind(holder: Holder) {
            holder.radarTimeItemText.text = ""
        }
    }
}
