/*
 * Shows a full-screen dialog for filtering the car markers of the hosting MapActivity, and wires
 * all of its behaviour as Rx subscriptions in onViewCreated. The cancel and show buttons both
 * redraw the markers and close the dialog. Cancel passes the current _CarsFilter, and show passes
 * newArray. Each carFilterUpdates emission builds a fresh FiltersCarsAdapter and pushes it through
 * a BehaviorRelay, which sets the list adapter and drives the select-all label. carFilterCount
 * keeps the show button's count text current. Every subscription goes into one CompositeDisposable
 * that onDestroyView clears.
 */
package online.lanvavex.app.Activities

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.merge
import io.reactivex.rxkotlin.plusAssign
import online.lanvavex.app.Filters.FiltersCarsAdapter
import online.lanvavex.app.R
import online.lanvavex.app.utils.loggedClicks

class CarFilterFragment : DialogFragment() {

    /**
     * Cleared rather than disposed, so the same container can accept new subscriptions if the view
     * is created again.
     */
    private val viewCreatedDisposable = CompositeDisposable()

    /**
     * Casts on each access, so the fragment must be hosted by MapActivity or the first access
     * throws.
     */
    private val mapActivity
        get() = (activity as MapActivity)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.filters_top_sheet_layout, container, false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Both clicks are mapped to a filter value first so that one handler serves both buttons.
        listOf(
            requireView().findViewById<TextView>(R.id.carFilterCancel).loggedClicks()
                .map { mapActivity._CarsFilter },
            requireView().findViewById<Button>(R.id.carFilterShow).loggedClicks()
                .map { mapActivity.newArray }
        ).merge()
            .subscribe { data ->
                mapActivity.mapActivityKt.carDatasRelay.value?.let {
                    // Markers are redrawn only if carDatasRelay already holds data, but the dialog
                    // is dismissed either way.
                    mapActivity.mMapViewWidget.drawCarMarkers(
                        it,
                        data,
                        mapActivity._IsRentCar
                    )
                }
                dismiss()
            }
            .addTo(viewCreatedDisposable)

        mapActivity.carFilterCount.subscribe { i ->
            requireView().findViewById<Button>(R.id.carFilterShow).text =
                getString(R.string.show_count_cars_filtered, i)
        }.addTo(viewCreatedDisposable)

        // Keeps the latest adapter so that later select-all clicks and label updates act on the
        // current list.
        val adapterRelay = BehaviorRelay.create<FiltersCarsAdapter>()

        mapActivity.carFilterUpdates
            .subscribe {
                // The car values and the filter set are copied, so the adapter gets its own
                // collections and not MapActivity's.
                adapterRelay.accept(
                    FiltersCarsAdapter(
                        mapActivity,
                        ArrayList(mapActivity.carDataList.values),
                        mapActivity,
                        mapActivity._CarsFilter.toMutableSet()
                    )
                )
            }
            .let(viewCreatedDisposable::plusAssign)

        adapterRelay
            .subscribe {
                requireView().findViewById<ListView>(R.id.carFilterList).adapter = it
            }
            .let(viewCreatedDisposable::plusAssign)

        val selectAllTextView = requireView().findViewById<TextView>(R.id.carFilterSelectAll)
        selectAllTextView.loggedClicks().subscribe {
            // Does nothing until carFilterUpdates has emitted at least once and an adapter exists.
            adapterRelay.value?.toggleSelectAll()
        }.let(viewCreatedDisposable::plusAssign)

        // switchMap drops the previous adapter's relay when a new adapter arrives, so the label
        // follows only the current list.
        adapterRelay.switchMap { it.allSelectedRelay }
            .subscribe { selectAll ->
                selectAllTextView.setText(if (selectAll) R.string.remove_all else R.string.select_all)
            }.addTo(viewCreatedDisposable)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window!!.run {
                requestFeature(Window.FEATURE_NO_TITLE)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Applied again here after super.onStart has shown the dialog, so the full-screen size
        // holds for the visible window.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDestroyView() {
        // Cleared before super so that no subscription can call requireView once the view is gone.
        viewCreatedDisposable.clear()
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): CarFilterFragment = CarFilterFragment()
    }
}
