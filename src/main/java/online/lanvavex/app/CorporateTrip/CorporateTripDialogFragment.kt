/*
 * Shows a dialog that lists billing choices for a ride: a personal option first, then each
 * organization passed in. newInstance puts the organizations into the arguments bundle, onCreate
 * reads them back, and onViewCreated turns them into Item entries for an inline RecyclerView
 * adapter. Tapping a row passes that row's id to the hosting MapActivity's bookCarClick and closes
 * the dialog; the personal row passes null. The cancel view only closes the dialog. The host
 * activity must be a MapActivity, or the cast in the click listener throws.
 */
package online.lanvavex.app.CorporateTrip

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import online.lanvavex.app.Activities.MapActivity
import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.DataModels.AllowedOrganization
import online.lanvavex.app.R

/**
 * Pop-up menu to select the organization billing for the ride.
 */
class CorporateTripDialogFragment : DialogFragment() {
    /**
     * Set in onCreate from the arguments bundle, so it must not be read before onCreate runs.
     */
    private lateinit var allowedOrganizations: List<AllowedOrganization>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both !! assume the fragment was built through newInstance; without arguments or without
        // this key, onCreate throws a NullPointerException.
        allowedOrganizations = arguments!!.getParcelableArrayList<AllowedOrganization>(KEY_ALLOWED_ORGANIZATIONS)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Makes the dialog window background transparent, so only the inflated layout draws behind
        // the content.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return this!!.layoutInflater.inflate(R.layout.dialog_corporate_trip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With organizations A and B this gives [Personal, Corporate(A), Corporate(B)]. Position 0
        // is always the personal choice and position n is organization n-1. An empty list gives
        // only the personal row.
        val allowedBillingObjects: List<Item> = listOf(Item.Personal) + allowedOrganizations.map { Item.Corporate(it) }
        requireView().findViewById<RecyclerView>(R.id.corporateTripContainer).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = object : RecyclerView.Adapter<CorporateTripDialogFragment.Holder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CorporateTripDialogFragment.Holder {
                    return CorporateTripDialogFragment.Holder(this@CorporateTripDialogFragment.layoutInflater.inflate(R.layout.dialog_corporate_trip_row, parent, false))
                }

                override fun onBindViewHolder(holder: CorporateTripDialogFragment.Holder, position: Int) {
                    holder.itemView.findViewById<TextView>(R.id.corporateTripRowTitle).apply {
                        text = allowedBillingObjects[position].name
                        setOnClickListener {
                            // Reads the holder's current adapterPosition, not the captured
                            // position, because the listener stays on a view that may be rebound
                            // to another row.
                            val billingObject = allowedBillingObjects[holder.adapterPosition]
                            (activity as MapActivity).mapActivityKt.bookCarClick(billingObject.id)
                            // Closes the dialog right after the choice is handed to the activity.
                            dismiss()
                        }
                    }
                }

                override fun getItemCount(): Int {
                    return allowedBillingObjects.size
                }
            }
        }
        // Cancel closes the dialog without calling bookCarClick.
        requireView().findViewById<TextView>(R.id.corporateTripCancel).setOnClickListener { dismiss() }
    }

    /**
     * An object to which you can reference the trip.
     */
    private sealed class Item {
        abstract val name: String
        abstract val id: String?

        /**
         * Displays a personal destination without specifying an organization.
         */
        object Personal : Item() {
            // The object is created on first access, so the label is read once then and needs
            // LanvaVexApplication.instance to be available at that point.
            override val name = LanvaVexApplication.instance.getString(R.string.private_trip);
            // A null id tells bookCarClick the trip is not billed to any organization.
            override val id: String? = null
        }

        /**
         * Displays a corporate trip by organization.
         */
        class Corporate(organization: AllowedOrganization) : Item() {
            override val name = organization.name
            override val id = organization.id
        }
    }

    /**
     * A plain holder; the row's title view is looked up again on each bind.
     */
    private class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        private const val KEY_ALLOWED_ORGANIZATIONS: String = "allowedOrganizations"

        /**
         * Copies the list into an ArrayList, as putParcelableArrayList requires. Arguments are
         * kept when the fragment is recreated, so onCreate can read them again.
         */
        fun newInstance(allowedOrganizations: List<AllowedOrganization>): CorporateTripDialogFragment {
            return CorporateTripDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(KEY_ALLOWED_ORGANIZATIONS, ArrayList(allowedOrganizations))
                }
            }
        }
    }
}
