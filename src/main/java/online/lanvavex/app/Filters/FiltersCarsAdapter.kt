/*
 * Shows cars as checkable rows and keeps three things in step: each CarData's isChecked flag, the
 * shared carsCheck set of compact titles, and the filter applied through the delegate. A row's
 * checkbox or toggleSelectAll changes the flag and the set together. It then pushes whether every
 * car is checked into allSelectedRelay and sends the whole set to showCarsWithFilters. carsCheck
 * is passed in from outside, and rows are matched to it only by title.
 */
package online.lanvavex.app.Filters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.jakewharton.rxrelay2.BehaviorRelay

import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.R
import online.lanvavex.app.ServerConnectors.CarImageCache
import online.lanvavex.app.presentation.view.MapView

class FiltersCarsAdapter(context: Context,
                         private val cars: ArrayList<CarData>,
                         private val delegate: MapView,
                         private val carsCheck: MutableSet<String>): BaseAdapter() {

    private var inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private var isChecked = false
    /**
     * Holds the selection state computed at construction; as a BehaviorRelay it hands the latest
     * value to each new subscriber.
     */
    val allSelectedRelay = BehaviorRelay.createDefault(allSelected)

    /**
     * Builds the key stored in carsCheck by joining brand, model and partner name and then
     * dropping every quote and space, so brand Kia, model Rio and partner Auto "One" give
     * KiaRioAutoOne.
     */
    private fun getTitle(data: CarData): String {
        return (data.brand + " " + data.model + " " + data.partnerName)
                .replace("\"", "")
                .replace(" ", "")
    }

    private fun updateAllSelected() {
        allSelectedRelay.accept(allSelected)
    }

    override fun getCount(): Int = cars.size

    override fun getItem(position: Int): CarData = cars[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.item_car_filter, parent, false)

        view.tag = position
        val carName = view.findViewById<TextView>(R.id.name_car_filter)
        val carImage = view.findViewById<ImageView>(R.id.image_car_filter)
        val checkBox = view.findViewById<CheckBox>(R.id.check_car_filter)
        val partnerView = view.findViewById<TextView>(R.id.partner_name)

        val carData = cars[position]
        // The tag is set before isChecked because a recycled view still carries its old listener,
        // which fires on the next line and looks up the row through this tag.
        checkBox.tag = position
        checkBox.isChecked = carData.isChecked

        carName.text = "${carData.brand} ${carData.model}"

        if (!carData.partnerName.isNullOrEmpty()) {
            partnerView.visibility = View.VISIBLE
            partnerView.text = carData.partnerName
        } else {
            partnerView.visibility = View.GONE
        }

        val carImageId = carData.carModel?.takeUnless { it.modelImageId.isNullOrEmpty() }?.modelImageId
                ?: carData.modelImageId

        CarImageCache.setCarImage(carImageId, carImage)

        checkBox.setOnCheckedChangeListener { button, b ->
            val carImageData = cars[button.tag as Int]
            val title = getTitle(carImageData)

            if (!isChecked) {
                // Ignores events where the box already matches the car, such as those raised when
                // getView restores the box from carData, so binding alone never changes the set or
                // notifies the delegate.
                if (b == carImageData.isChecked) return@setOnCheckedChangeListener

                if (b) {
                    carsCheck.add(title)
                    carImageData.isChecked = true
                } else {
                    carsCheck.remove(title)
                    carImageData.isChecked = false
                }
            }

            isChecked = false
            updateAllSelected()
            delegate.showCarsWithFilters(carsCheck.toList())
        }

        return view
    }

    /**
     * Checks every car when at least one is unchecked, and otherwise unchecks them all. With no
     * cars, all() is true, so only the relay and the delegate are notified again.
     * notifyDataSetChanged then rebinds the rows, and their listeners ignore the restored states.
     */
    fun toggleSelectAll() {
        with (carsCheck) {
            if (allSelected) {
                cars.filter { it.isChecked }.forEach { it.isChecked = false }
                removeAll(cars.map { getTitle(it) }.toSet())
            } else {
                cars.filter { !it.isChecked }.forEach { it.isChecked = true }
                addAll(cars.map { getTitle(it) }.toSet())
            }
            updateAllSelected()
            delegate.showCarsWithFilters(carsCheck.toList())
        }

        notifyDataSetChanged()
    }

    /**
     * Recomputed from the flags on every read, so it is true for an empty list.
     */
    private val allSelected: Boolean
        get() = cars.all { it.isChecked }
}
