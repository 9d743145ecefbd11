/*
 * Shows countries and their locations as one scrolling list with two row types: a header per
 * country and an item per location. Positions are not stored. Both the row type and the row text
 * are recomputed for each position by walking the country list and skipping each country's block
 * of locations plus its header. Every row, header or item, forwards clicks to the listener with
 * the row's view. Names are picked from the per-language maps by matching keys against the locale
 * string.
 */
package online.lanvavex.app.presentation.presenter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import online.lanvavex.app.LanvaVexLayoutInflater
import online.lanvavex.app.DataModels.Country
import online.lanvavex.app.DataModels.Location
import online.lanvavex.app.R

// Flat list: each country header is followed by its locations.
class RegionSelectionAdapter (private val countries: List<Country>, private val locale: String, private val listener: (View)->Unit)
  : RecyclerView.Adapter<ViewHolder>() {
  /**
   * Total rows are one header per country plus its locations; for example, sizes 2 and 3 give 3 +
   * 4 = 7.
   */
  private val count = countries.map { it.locations.size + 1 }.sum()
  companion object {
    private const val TYPE_ITEM = 1
    private const val TYPE_HEADER = 0
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    return when (viewType) {
      TYPE_ITEM -> {
        LanvaVexLayoutInflater.from(parent.context).inflate(R.layout.item_cell_layout, parent, false).apply {
          this.setOnClickListener {
            listener(this)
          }
        }.run { VHItem(this) }
      }
      TYPE_HEADER -> {
        LanvaVexLayoutInflater.from(parent.context).inflate(R.layout.item_header_layout, parent, false).apply {
          this.setOnClickListener {
            listener(this)
          }
        }.run { VHHeader(this) }
      }
      else -> throw RuntimeException("there is no type that matches the type $viewType + make sure your using types correctly")
    }
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    if (holder is VHItem) {
      holder.setText(getItem(position))
    } else if (holder is VHHeader) {
      holder.setText(getItem(position))
    }
  }

  override fun getItemCount() = count

  override fun getItemViewType(position: Int): Int {
    return if (isPositionHeader(position)) TYPE_HEADER else TYPE_ITEM
  }

  /**
   * A position inside a country's block but past its first row is an item. Anything else,
   * including position 0 and each block start, is a header. With sizes 2 and 3, positions 0 and 3
   * are headers, and 1, 2, 4, 5 and 6 are items.
   */
  private fun isPositionHeader(position: Int): Boolean {
    var currentIndex = 0
    for (country in countries) {
      val size = country.locations.size
      if (position > currentIndex && currentIndex+size+1 > position) {
        return false
      }
      currentIndex += size+1
    }
    return true
  }

  // Localized name of the location or country at the position, falling back to English.
  private fun getItem(position: Int): String {
    var currentIndex = 0
    var currentCountry = mapOf<String, String>()
    var currentLocations = listOf<Location>()
    var result = ""
    var found = false
    for (country in countries) {
      currentCountry = country.name
      currentLocations = country.locations
      val size = country.locations.size
      if (currentIndex != position) {
        if (position > currentIndex && currentIndex+size+1 > position) {
          // Offset past the header: position 4 with currentIndex 3 gives location 0 of the second
          // country.
          val index = position-currentIndex-1
          currentLocations[index].name.keys.forEach {
            // Matches when the locale string contains the key, for example "en_US" contains "en".
            // If several keys match, the last one iterated wins.
            if (locale.contains(it)) {
              result = currentLocations[index].name[it].toString()
            }
          }
          if (result.isEmpty()) {
            result = currentLocations[index].name.getValue("en")
          }
          return result
        } else {
          currentIndex += size+1
        }
      } else if (currentIndex == position) {
        // The position equals a block start, so it is this country's header, and currentCountry is
        // left pointing to it.
        found = true
        break
      }
    }
    // A position past the last block matches no country and yields an empty string.
    if (!found) {
      return result
    }
    currentCountry.keys.forEach {
      if (locale.contains(it)) {
        result = currentCountry[it].toString()
      }
    }
    if (result.isEmpty()) {
      result = currentCountry.getValue("en")
    }
    return result
  }

  inner class VHItem (view: View) : ViewHolder(view) {
    var view = view
    var title: TextView = view.findViewById(R.id.label_city)
    fun setText(text: String) {
      title.text = text
    }
  }

  inner class VHHeader (view: View) : ViewHolder(view) {
    var view = view
    var title: TextView = view.findViewById(R.id.label_country)
    fun setText(text: String) {
      // Headers are shown uppercased using the default locale.
      title.text = text.toUpperCase()
    }
  }
}
