/*
 * A full-screen, transparent dialog that lists countries and their locations so the user can
 * choose a region. The presenter comes from the session component and calls initListRegion. That
 * method builds a filtered list and binds it to a RecyclerView adapter. When a location row is
 * tapped, its adapter position is mapped back to a location. The location's URL goes into
 * Constants.baseUrl and its id into Preferences.city. The app then either restarts at
 * LoadingActivity or asks the delegate to reload, and the dialog closes. Only the companion show
 * sets isAuth and delegate. When isAuth is false, the dialog cannot be cancelled.
 */
package online.lanvavex.app.location

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import online.lanvavex.app.Activities.LoadingActivity
import online.lanvavex.app.Constants
import online.lanvavex.app.DataModels.Country
import online.lanvavex.app.DataModels.Location
import online.lanvavex.app.Preferences
import online.lanvavex.app.R
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.presentation.presenter.RegionSelectionAdapter
import online.lanvavex.app.Activities.LanvaVexMvpAppCompatDialogFragment

class LocationFragment : LanvaVexMvpAppCompatDialogFragment(), LocationFragmentView {

    @InjectPresenter
    lateinit var mLocationPresenter: LocationFragmentPresenter

    /**
     * This list is rebuilt on each initListRegion call. The same instance goes to the adapter, so
     * the click handler reads exactly the rows the adapter shows.
     */
    private var mCurrentList: MutableList<Country> = mutableListOf()
    private var isAuth = false
    private var delegate: LocationDelegate? = null

    @ProvidePresenter
    fun provideLocationPresenter(): LocationFragmentPresenter {
        return Injector.getInstance().provideSessionComponent().plusLocationComponent()!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.location_fragment, container, false)

        // The window fills the screen, with no dimming and a transparent background, so only the
        // layout is visible.
        dialog?.apply {
            window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
            val layoutParams = window!!.attributes
            layoutParams.dimAmount = 0.0f
            window!!.attributes = layoutParams
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val cancel = view.findViewById<TextView>(R.id.location_cancel)
        // When isAuth is false, the cancel button is hidden and back or outside touches do
        // nothing, so the user has to pick a location.
        if (!isAuth) {
            cancel.visibility = View.GONE
            isCancelable = false
        }
        cancel.setOnClickListener {
            dismiss()
        }
        return view
    }

    override fun initListRegion(needTestCountry: Boolean) {
        mCurrentList.clear()
        // Private locations are always dropped, and debug ones are dropped unless beta functions
        // are on. Every country is kept, even one left with no locations, and it still takes its
        // header row.
        val isBetaFunctionsEnabled: Boolean = mLocationPresenter.userSettingsRepository.isBetaFunctionsEnabled
        mCurrentList.addAll(Constants.countries.map { (cityName, countryName, locations) ->
            Country(cityName, countryName, locations.filter { cityModel -> !cityModel.isPrivate && (!cityModel.debug || isBetaFunctionsEnabled) })
        })
        view!!.findViewById<RecyclerView>(R.id.recyclerRegionSelectionFragment).layoutManager =
            LinearLayoutManager(context)

        val language = resources.configuration.locale.language
        val adapter =
            RegionSelectionAdapter(mCurrentList, language) { event ->
                val itemP = view!!.findViewById<RecyclerView>(R.id.recyclerRegionSelectionFragment)
                    .getChildAdapterPosition(event)
                // With two countries of 2 and 3 locations, the rows are: 0 header, 1–2, 3 header,
                // 4–6. For position 5, the first country fails (5 < 3 is false),
                // previousCitiesCount becomes 3, and the second country matches with index
                // 5-3-1=1. Header positions and -1 match no country, so the tap does nothing.
                var previousCitiesCount = 0
                // each country occupies one header row followed by its locations
                mCurrentList.forEach { (_, _, locations) ->
                    if (itemP > previousCitiesCount && itemP < previousCitiesCount + locations.size + 1) {
                        val indexWizard: Int = itemP - previousCitiesCount - 1
                        val currentCity: Location = locations[indexWizard]
                        val cityId: String = currentCity.id
                        // The URL and saved city change before either path, so whichever load
                        // comes next uses the chosen location.
                        Constants.baseUrl = currentCity.url
                        Preferences.city = cityId
                        if (isAuth) {
                            val intent: Intent = LoadingActivity.newIntent()
                            // These flags clear the task, leaving LoadingActivity as its only
                            // activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(intent)
                        } else {
                            delegate?.reloadLoading()
                        }
                        dismiss()
                    }
                    // The loop keeps going after a match. Later countries start past the tapped
                    // position, so none of them can match again.
                    previousCitiesCount += locations.size + 1
                }

            }
        view!!.findViewById<RecyclerView>(R.id.recyclerRegionSelectionFragment).adapter = adapter

    }

    override fun onResume() {
        super.onResume()
        // The full-screen size is applied again on every resume, not only when the view is
        // created.
        dialog!!.window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    /**
     * Called only when isAuth is false, after a location is chosen.
     */
    interface LocationDelegate {
        fun reloadLoading()
    }

    companion object {
        /**
         * Both fields are set before show, so they are in place by the time onCreateView reads
         * isAuth.
         */
        fun show(fragmentManager: FragmentManager, isAuth: Boolean, delegate: LocationDelegate?) {
            val locationFragment = LocationFragment()
            locationFragment.isAuth = isAuth
            locationFragment.delegate = delegate
            locationFragment.show(fragmentManager, "")
        }
    }
}
