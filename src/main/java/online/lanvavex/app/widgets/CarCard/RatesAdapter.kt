/*
 * Shows a vehicle's tariffs in a RecyclerView as one card per rate, using either a selectable card
 * layout or a plain text-lines layout depending on the use_tariff_selection boolean resource.
 * setAvailableRates stores the rates and their unit strings and rebinds the list. onBindViewHolder
 * then either hands each rate to a New*ViewHolder bind, or fills the lines layout itself and opens
 * the server's rate HTML page when the card is tapped. Selection state is shared: focusedItem
 * holds the chosen position, holders collects every selectable holder, and selectItem updates both
 * whenever a card is snapped to or tapped. getRateId reads focusedItem back to report the focused
 * rate pack's id.
 */
package online.lanvavex.app.widgets.CarCard

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import online.lanvavex.app.LanvaVexLayoutInflater
import online.lanvavex.app.Constants
import online.lanvavex.app.DataModels.PerMinuteRateData
import online.lanvavex.app.DataModels.RatePackData
import online.lanvavex.app.R
import online.lanvavex.app.ShowUrlService
import online.lanvavex.app.TranslationTable
import online.lanvavex.app.data.repository.OrderState
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.utils.TimeFormatter

/**
 * onReservedPressed receives an id from a book button, and onTariffInfoPressed receives (rateId,
 * null) for a per-minute rate or (null, ratePackId) for a rate pack. vehicleType only decides
 * whether the scooter-specific groups are hidden in the lines layouts.
 */
class RatesAdapter(
         private val  vehicleType: VehicleType,
         private var onReservedPressed: ((rateId: String) -> Unit)?,
         private val onTariffInfoPressed: ((rateId: String?, ratePackId: String?) -> Unit)?

        ) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), OnSnapPositionChangeListener {
    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder treats any other code like
     * RATE_PACK_TYPE.
     */
    private val RATE_PACK_TYPE = 1
    private val PER_MINUTE_TYPE = 2
    /**
     * Adapter positions index this list directly, and setAvailableRates replaces it as a whole.
     */
    private var availableRates = listOf<Rate>()
    /**
     * Unit strings shown next to prices; they stay empty until setAvailableRates is called.
     */
    private var currency: String = ""
    private var currencyKm: String = ""
    private var currencyMin: String = ""
    /**
     * Read during lines-layout binding to pick the card background.
     */
    private var canBuy: Boolean = false
    /**
     * Filled on every selectable-layout bind and read by selectItem; nothing in this class removes
     * entries, so it can still hold holders bound for earlier data.
     */
    private val holders = ArrayList<SelectedViewHolder>()
    /**
     * Stays null until the first selectItem call, and getRateId returns "" while it is null.
     */
    private var focusedItem: Int? = null
    /**
     * Zero makes the free-minutes label invisible in per-minute selectable cards.
     */
    private var freeMinutes: Int = 0
    /**
     * Used only by the lines-layout rate pack card, and only while the session's order is in Drive
     * or Park; otherwise the tap opens the rate page.
     */
    var onRatePackClick: ((rate: Rate) -> Unit)? =null
    /**
     * Stores the values that binding reads and then rebinds every row. Integer division truncates,
     * so 150 seconds gives 2 free minutes and 59 seconds gives 0, which hides the label.
     */
    fun setAvailableRates(rates: List<Rate>,
                          currency: String,
                          currencyKm: String,
                          currencyMin: String,
                          canBuyParam: Boolean,
                          arrivalDiscountSeconds: Long
    ) {
        availableRates = rates
        this.currency = currency
        this.currencyKm = currencyKm
        this.currencyMin = currencyMin
        canBuy = canBuyParam
        // seconds to whole minutes
        freeMinutes = (arrivalDiscountSeconds / 60).toInt()
        notifyDataSetChanged()
    }
    /**
     * Returns the id only when the focused position holds a RatePack. A focused per-minute rate, a
     * null focusedItem, or a position past the end (getOrNull gives null) all yield "". For
     * example, focusedItem 3 with two rates returns "".
     */
    fun getRateId(): String {
        if (availableRates.isEmpty()) return ""
        var rateId = ""
        focusedItem?.let {
            val rate = availableRates.getOrNull(it)
            if (rate is RatePack) {
                rateId = rate.id
            }
        }
        return rateId
    }
    override fun getItemViewType(position: Int): Int {
        val rate = availableRates[position]
        // Any Rate that is neither type falls back to the rate pack type. The anytime bind then
        // casts it to RatePack and throws.
        return if (rate is RatePack) {
            RATE_PACK_TYPE
        } else if (rate is PerMinuteRate) {
            PER_MINUTE_TYPE
        } else RATE_PACK_TYPE
    }

    /**
     * The resource flag is read here and again in onBindViewHolder, and both reads must agree,
     * because binding casts each holder to the class created in this method.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val isAnyTime =  parent.context.resources.getBoolean(R.bool.use_tariff_selection)
        return when (viewType) {
            RATE_PACK_TYPE -> {
                if (isAnyTime)
                        NewRatePackViewHolder(LanvaVexLayoutInflater.from(parent.context).inflate(R.layout.anytime_rate_item_1, parent, false))
                    else
                        RatePackViewHolder(LanvaVexLayoutInflater.from(parent.context).inflate(R.layout.lines_rate_pack_item, parent, false))
            }
            PER_MINUTE_TYPE -> {
                if (isAnyTime)
                    NewPerMinuteViewHolder(LanvaVexLayoutInflater.from(parent.context).inflate(R.layout.anytime_rate_item_2, parent, false))
                 else
                    PerMinuteViewHolder(LanvaVexLayoutInflater.from(parent.context).inflate(R.layout.lines_rate_item, parent, false))
            }
            else -> 
                if (isAnyTime)
                    NewRatePackViewHolder(LanvaVexLayoutInflater.from(parent.context).inflate(R.layout.anytime_rate_item_1, parent, false))
                else
                    RatePackViewHolder(LanvaVexLayoutInflater.from(parent.context).inflate(R.layout.lines_rate_pack_item, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return availableRates.size
    }

    /**
     * Snapping passes the snapped position here, so focusedItem and the selection marker follow
     * the card that is centred.
     */
    override fun onSnapPositionChange(position: Int) {
        selectItem(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Recycling is disabled so each bound holder stays tied to one position; selectItem matches
        // holders by their layout position, and backgrounds set below are
        // never carried over to another rate.
        holder.setIsRecyclable(false)
        // Read by position in the current list before the branch on layout, so both branches bind
        // the same rate.
        val rate = availableRates[position]
        val isAnyTime = holder.itemView.context.resources.getBoolean(R.bool.use_tariff_selection)
        when (holder.itemViewType) {
            RATE_PACK_TYPE -> {
               if (isAnyTime) {
                   (holder as? NewRatePackViewHolder)?.bind(rate as RatePack, position)
                   // Throws if the holder is not a NewRatePackViewHolder, because a null from the
                   // safe cast cannot be cast to SelectedViewHolder. selectItem matches entries in
                   // this list by their layout position.
                   holders.add((holder as? NewRatePackViewHolder) as SelectedViewHolder)
               }
               else {
                   // The order state is read from the session when the card is tapped, not when it
                   // is bound, so the outcome follows the current ride.
                   holder.itemView.setOnClickListener {
                       val sessionComponent = Injector.getInstance().provideSessionComponent()
                       val userData = sessionComponent.getSessionRepository().getUserData()
                       val order = userData?.order
                       if (
                           (order != null &&
                                   (order.state === OrderState.Drive || order.state === OrderState.Park))
                       ) {
                           // Looks the rate up by the holder's adapter position at click time
                           // rather than using the captured rate.
                           onRatePackClick?.invoke(availableRates[holder.getAdapterPosition()])
                       } else {
                           // Casts the item's context to FragmentActivity, so the list must be
                           // hosted in one or this tap throws.
                           ShowUrlService.showUrl(
                               holder.itemView.context as FragmentActivity,
                               "${Constants.getServerUrl()}/api/rates/html?ratePackId=${rate.id}"
                           )
                       }
                   }
                   (holder as? RatePackViewHolder)?.itemView?.let { view ->
                       (rate as? RatePack)?.let { ratePack ->
                           view.findViewById<ImageButton>(R.id.buttonRateInfo).setOnClickListener {
                               // The info button opens the rate page whatever the order state,
                               // unlike a tap on the card itself.
                               ShowUrlService.showUrl(
                                   view.context as FragmentActivity,
                                   "${Constants.getServerUrl()}/api/rates/html?ratePackId=${ratePack.id}"
                               )
                           }
                           // A null lines object on the rate data leaves every line text null.
                           view.findViewById<TextView>(R.id.textLine1).text = ratePack.ratePackData.lines?.line1
                           view.findViewById<TextView>(R.id.textLine2).text = ratePack.ratePackData.lines?.line2
                           view.findViewById<TextView>(R.id.textLine3).text = ratePack.ratePackData.lines?.line3
                           view.findViewById<TextView>(R.id.textLine4).text = ratePack.ratePackData.lines?.line4
                           // TextUtils.isEmpty treats null and "" alike, so a missing line is
                           // hidden with GONE and takes no space.
                           view.findViewById<TextView>(R.id.textLine1).visibility =
                               if (TextUtils.isEmpty(ratePack.ratePackData.lines?.line1)) View.GONE else View.VISIBLE
                           view.findViewById<TextView>(R.id.textLine2).visibility =
                               if (TextUtils.isEmpty(ratePack.ratePackData.lines?.line2)) View.GONE else View.VISIBLE
                           view.findViewById<TextView>(R.id.textLine3).visibility =
                               if (TextUtils.isEmpty(ratePack.ratePackData.lines?.line3)) View.GONE else View.VISIBLE
                           view.findViewById<TextView>(R.id.textLine4).visibility =
                               if (TextUtils.isEmpty(ratePack.ratePackData.lines?.line4)) View.GONE else View.VISIBLE


                           // These lookups use ?., so a field whose view is not found is skipped
                           // instead of throwing.
                           view.findViewById<TextView>(R.id.rate_pack_name_text_view)?.text =
                               ratePack.name
                           // The cost string is shown exactly as received, with no unit
                           // conversion.
                           view.findViewById<TextView>(R.id.rate_pack_price_text_view)?.text =
                               ratePack.costInCops
                           // The included minutes are formatted with the clipped day, hour and
                           // minute words from the app's string resources.
                           view.findViewById<TextView>(R.id.rate_pack_minutes_included_text_view)?.text =
                               TimeFormatter.minutesToFormat(
                                   ratePack.minutesIncluded,
                                   view.context.getString(R.string.day_word_clipped),
                                   view.context.getString(R.string.hour_word_clipped),
                                   view.context.getString(R.string.minute_word_clipped)
                               )
                           view.findViewById<TextView>(R.id.rate_pack_millage_included_text_view)?.text =
                               "${ratePack.mileageIncluded}"
                           view.findViewById<TextView>(R.id.rate_pack_overmillage_price_text_view)?.text =
                               ratePack.overrunCostPerKm
                           view.findViewById<TextView>(R.id.rate_pack_currency_text_view)?.text =
                               currency
                           view.findViewById<TextView>(R.id.rate_pack_overmillage_unit_price_text_view)?.text =
                               currencyKm
                           // Scooters hide group3, and every other vehicle type shows it.
                           view.findViewById<Group>(R.id.group3)?.visibility =
                               if(vehicleType== VehicleType.SCOOTER) View.GONE else View.VISIBLE

                           // With canBuy true, only the current pack gets
                           // can_buy_rate_pack_background and other packs keep the layout's own
                           // background. With canBuy false, every pack gets card_rate_background.
                           if (canBuy) {
                               if (ratePack.isCurrent) {
                                   view.findViewById<ConstraintLayout>(R.id.constraintLayout)
                                       ?.setBackgroundResource(R.drawable.can_buy_rate_pack_background)
                               }
                           } else {
                               view.findViewById<ConstraintLayout>(R.id.constraintLayout)
                                   ?.setBackgroundResource(R.drawable.card_rate_background)
                           }

                           // The separator under the current pack shows only when there are other
                           // rates to separate it from; with a single rate it stays hidden.
                           if (ratePack.isCurrent) {
                               if (availableRates.size > 1) {
                                   view.findViewById<View>(R.id.rate_pack_current_separator)
                                       ?.visibility =
                                       View.VISIBLE
                               } else {
                                   view.findViewById<View>(R.id.rate_pack_current_separator)
                                       ?.visibility =
                                       View.GONE
                               }
                               // The current pack's name is bold and black, and the other branch
                               // resets it to normal and gray, so each bind sets the style
                               // explicitly.
                               view.findViewById<TextView>(R.id.rate_pack_name_text_view)
                                   ?.let { textView ->
                                       textView.setTypeface(textView.typeface, Typeface.BOLD)
                                       textView.setTextColor(
                                           ContextCompat.getColor(
                                               view.context,
                                               android.R.color.black
                                           )
                                       )
                                   }
                           } else {
                               view.findViewById<View>(R.id.rate_pack_current_separator)
                                   ?.visibility =
                                   View.GONE
                               view.findViewById<TextView>(R.id.rate_pack_name_text_view)
                                   ?.let { textView ->
                                       textView.setTypeface(textView.typeface, Typeface.NORMAL)
                                       textView.setTextColor(
                                           ContextCompat.getColor(
                                               view.context,
                                               R.color.card_rate_gray_color
                                           )
                                       )

                                   }
                           }
                       }
                   }
               }
            }
            // Mirrors the rate pack branch, using per-minute views, a rateId page parameter and a
            // five-line text block.
            PER_MINUTE_TYPE -> {
                if (isAnyTime) {
                    (holder as? NewPerMinuteViewHolder)?.bind(rate as PerMinuteRate, position)
                    // Same rule as for rate packs: the holder must be a NewPerMinuteViewHolder,
                    // and selectItem matches it by its layout position.
                    holders.add((holder as? NewPerMinuteViewHolder) as SelectedViewHolder)
                }
                else {
                    // Unlike rate pack cards, a tap on a per-minute card opens the rate page
                    // without checking the order state.
                    holder.itemView.setOnClickListener {
                        ShowUrlService.showUrl(
                            holder.itemView.context as FragmentActivity,
                            "${Constants.getServerUrl()}/api/rates/html?rateId=${rate.id}"
                        )
                    }
                    (holder as? PerMinuteViewHolder)?.itemView?.let { view ->
                        (rate as? PerMinuteRate)?.let { perMinuteRate ->
                            view.findViewById<ImageButton>(R.id.buttonRateInfo).setOnClickListener {
                                // rate.id here is the same value as perMinuteRate.id, because rate
                                // was cast to produce perMinuteRate.
                                ShowUrlService.showUrl(
                                    view.context as FragmentActivity,
                                    "${Constants.getServerUrl()}/api/rates/html?rateId=${rate.id}"
                                )
                            }
                        // Per-minute data carries a fifth line, and each line is hidden when it is
                        // null or empty, as for packs.
                        view.findViewById<TextView>(R.id.textLine1).text =
                            perMinuteRate.perMinuteRateData.lines?.line1
                        view.findViewById<TextView>(R.id.textLine2).text =
                            perMinuteRate.perMinuteRateData.lines?.line2
                        view.findViewById<TextView>(R.id.textLine3).text =
                            perMinuteRate.perMinuteRateData.lines?.line3
                        view.findViewById<TextView>(R.id.textLine4).text =
                            perMinuteRate.perMinuteRateData.lines?.line4
                            view.findViewById<TextView>(R.id.textLine5).text =
                                perMinuteRate.perMinuteRateData.lines?.line5
                        view.findViewById<TextView>(R.id.textLine1).visibility =
                            if (TextUtils.isEmpty(perMinuteRate.perMinuteRateData.lines?.line1)) View.GONE else View.VISIBLE
                        view.findViewById<TextView>(R.id.textLine2).visibility =
                            if (TextUtils.isEmpty(perMinuteRate.perMinuteRateData.lines?.line2)) View.GONE else View.VISIBLE
                            view.findViewById<TextView>(R.id.textLine3).visibility =
                                if (TextUtils.isEmpty(perMinuteRate.perMinuteRateData.lines?.line3)) View.GONE else View.VISIBLE
                            view.findViewById<TextView>(R.id.textLine4).visibility =
                                if (TextUtils.isEmpty(perMinuteRate.perMinuteRateData.lines?.line4)) View.GONE else View.VISIBLE
                            view.findViewById<TextView>(R.id.textLine5).visibility =
                                if (TextUtils.isEmpty(perMinuteRate.perMinuteRateData.lines?.line5)) View.GONE else View.VISIBLE

                            // Drive and park rates are shown as received, and both take
                            // currencyMin as their unit.
                            view.findViewById<TextView>(R.id.rate_min_name_text_view)?.text =
                                perMinuteRate.name
                            view.findViewById<TextView>(R.id.rate_min_rent_rate_cost_text_view)?.text =
                                perMinuteRate.driveRate
                            view.findViewById<TextView>(R.id.rate_min_reserve_rate_cost_text_view)?.text =
                                perMinuteRate.parkRate


                            view.findViewById<TextView>(R.id.rate_min_rent_rate_unit_text_view)?.text =
                                currencyMin

                            view.findViewById<TextView>(R.id.rate_min_reserve_rate_unit_text_view)?.text =
                                currencyMin
                            // Scooters hide group2 in the per-minute layout.
                            view.findViewById<Group>(R.id.group2)?.visibility =
                                if(vehicleType== VehicleType.SCOOTER) View.GONE else View.VISIBLE

                            // Same background rule as for rate packs: only the current rate gets
                            // the can-buy background, and all rates get card_rate_background when
                            // buying is not allowed.
                            if (canBuy) {
                                if (perMinuteRate.isCurrent) {
                                    view.findViewById<ConstraintLayout>(R.id.constraintLayout)
                                        ?.setBackgroundResource(R.drawable.can_buy_rate_pack_background)
                                }
                            } else {
                                view.findViewById<ConstraintLayout>(R.id.constraintLayout)
                                    ?.setBackgroundResource(R.drawable.card_rate_background)
                            }
                            // These separator lookups have no ?., so lines_rate_item must contain
                            // rate_min_current_separator or binding throws.
                            if (perMinuteRate.isCurrent) {
                                if (availableRates.size > 1) {
                                    view.findViewById<View>(R.id.rate_min_current_separator).visibility =
                                        View.VISIBLE
                                } else {
                                    view.findViewById<View>(R.id.rate_min_current_separator).visibility =
                                        View.GONE
                                }
                                // Current rate name is bold black; any other rate name is normal
                                // and gray.
                                view.findViewById<TextView>(R.id.rate_min_name_text_view)
                                    ?.let { textView ->
                                        textView.setTypeface(textView.typeface, Typeface.BOLD)
                                        textView.setTextColor(
                                            ContextCompat.getColor(
                                                view.context,
                                                android.R.color.black
                                            )
                                        )

                                    }
                            } else {
                                view.findViewById<View>(R.id.rate_min_current_separator).visibility =
                                    View.GONE
                                view.findViewById<TextView>(R.id.rate_min_name_text_view)
                                    ?.let { textView ->
                                        textView.setTypeface(textView.typeface, Typeface.NORMAL)
                                        textView.setTextColor(
                                            ContextCompat.getColor(
                                                view.context,
                                                R.color.card_rate_gray_color
                                            )
                                        )

                                    }
                            }
                        }
                    }
                }
            }
        }
    }

    // Moves the selection mark from the previously focused holder to the given one
    fun selectItem(position: Int) {
        // Stores the position first, so binds that happen later restore the marker from
        // focusedItem. Each registered holder compares its own layout position: with holders at 0,
        // 1 and 2, selectItem(1) shows the marker only on 1. A holder whose layoutPosition is -1
        // never matches.
        focusedItem = position
        holders.forEach { it.selectItem(it.layoutPosition == position) }
    }

    /**
     * Requires every layout it inflates to contain a view with id selected. It is inner so
     * subclasses can read the adapter's currency strings, freeMinutes and focusedItem.
     */
    open inner class SelectedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun selectItem(selected: Boolean) {
            itemView.findViewById<View>(R.id.selected).visibility = if (selected) View.VISIBLE else View.GONE
        }
    }

    /**
     * Holds no state; all lines-layout binding happens in onBindViewHolder.
     */
    class RatePackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    /**
     * Selectable rate pack card used when use_tariff_selection is true.
     */
    inner class NewRatePackViewHolder(itemView: View) : SelectedViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun bind(item: RatePack, position: Int) {
            // Writes the pack name into the view whose id mentions price, and builds the
            // excess-mileage title by appending a colon to the resource string.
            itemView!!.findViewById<TextView>(R.id.any_time_rate_pack_price_text_view).text = item.name
            itemView.findViewById<TextView>(R.id.any_time_rate_pack_excess_title_text_view).text = itemView.context.getString(R.string.excess_miliage) + ":"
            itemView.findViewById<TextView>(R.id.any_time_rate_pack_excess_rate_cost_text_view).text = item.overrunCostPerKm
            itemView.findViewById<TextView>(R.id.any_time_rate_pack_excess_rate_unit_text_view).text = currencyKm
            // The included mileage is passed as the format argument of the mileage_free string
            // resource.
            itemView.findViewById<TextView>(R.id.any_time_rate_pack_millage_included_text_view).text = itemView.context.getString(R.string.mileage_free, item.mileageIncluded)
            // Uses layoutPosition at tap time, so the tapped card becomes the selection even if
            // rows have moved since bind.
            itemView.setOnClickListener {
                    this@RatesAdapter.selectItem(layoutPosition)
            }
            val reserveButton = itemView.findViewById<Button>(R.id.any_time_rate_pack_book_button)
            // Selection is updated before the callback, so a getRateId call made inside
            // onReservedPressed already returns this pack's id.
            reserveButton.setOnClickListener {
                this@RatesAdapter.selectItem(layoutPosition)
                    onReservedPressed?.invoke(item.id)

            }

            // The pack id goes in the second argument and the first is null, which tells the
            // receiver it is a pack and not a per-minute rate.
            itemView.findViewById<ImageView>(R.id.any_time_rate_pack_image_view_info).setOnClickListener {
                onTariffInfoPressed?.invoke(null, item.id)
            }
            // The button label comes from TranslationTable, not from the view's resources.
            reserveButton.text = TranslationTable.getString(R.string.reserveTitle)
            // Restores the marker from the shared focusedItem, comparing it with the position
            // passed from onBindViewHolder.
            selectItem(focusedItem == position)
        }
    }


    /**
     * Holds no state; per-minute lines binding happens in onBindViewHolder.
     */
    class PerMinuteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    /**
     * Selectable per-minute card used when use_tariff_selection is true.
     */
    inner class NewPerMinuteViewHolder(itemView: View) : SelectedViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun bind(item: PerMinuteRate, position: Int) {
            // The drive cost and its unit share one text, while the waiting cost uses a separate
            // unit view.
            itemView!!.findViewById<TextView>(R.id.any_time_rate_min_rent_rate_cost_text_view).text = item.driveRate + " " + currencyMin
            itemView.findViewById<TextView>(R.id.any_time_rate_min_reserve_title_text_view).text = itemView.context.getString(R.string.waiting) + ":"
            itemView.findViewById<TextView>(R.id.any_time_rate_min_reserve_rate_cost_text_view).text = item.parkRate
            itemView.findViewById<TextView>(R.id.any_time_rate_min_reserve_rate_unit_text_view).text = currencyMin
            val freeMinTextView = itemView.findViewById<TextView>(R.id.any_time_rate_min_millage_included_text_view)
            // INVISIBLE keeps the label's space, so cards with and without free minutes keep the
            // same height.
            freeMinTextView.visibility = if (freeMinutes == 0) View.INVISIBLE else View.VISIBLE
            // Three placeholder spellings are each replaced with the minute count, so with
            // freeMinutes 2 both "first %d minutes" and "first {minutes} minutes" show 2. A null
            // translation leaves the text null.
            freeMinTextView.text = TranslationTable.getString(R.string.first_minutes_free)
                ?.replace("%d", "$freeMinutes")
                ?.replace("%@", "$freeMinutes")
                ?.replace("{minutes}", "$freeMinutes")

            itemView.setOnClickListener {
                this@RatesAdapter.selectItem(layoutPosition)
            }

            val reserveButton = itemView.findViewById<Button>(R.id.any_time_rate_min_button_book)
            // When is_any_time is true the callback gets "" instead of the rate id; otherwise it
            // gets item.id, as rate packs do.
            reserveButton.setOnClickListener {
                this@RatesAdapter.selectItem(layoutPosition)
                if (itemView.context.resources.getBoolean(R.bool.is_any_time))
                    onReservedPressed?.invoke("")
                 else
                onReservedPressed?.invoke(item.id)
            }

            // The per-minute id goes in the first argument and the second is null, the reverse of
            // the rate pack info button.
            itemView.findViewById<ImageView>(R.id.any_time_rate_min_image_view_info).setOnClickListener {
                onTariffInfoPressed?.invoke(item.id, null)
            }

            // Selects the marker for this card from focusedItem at the end of binding, after all
            // listeners are set.
            reserveButton.text = TranslationTable.getString(R.string.reserveTitle)
            selectItem(focusedItem == position)
        }
    }

    /**
     * Common view of both rate kinds, used for list items and view-type dispatch; isCurrent is
     * mutable and drives the current-rate styling in the lines layouts.
     */
    interface Rate {
        val name: String
        var isCurrent: Boolean
        val id: String
    }

    /**
     * Every field has a default except ratePackData, which must always be supplied because the
     * lines layout reads its text lines.
     */
    data class RatePack(
        override val name: String = "",
        val costInCops: String = "",
        val minutesIncluded: Int= 0,
        val mileageIncluded: Int = 0,
        val overrunCostPerKm: String = "",
        override var isCurrent: Boolean = false,
        override val id: String = "",
        var ratePackData: RatePackData
        ) : Rate

    /**
     * As with RatePack, perMinuteRateData has no default and supplies the five text lines shown in
     * the lines layout.
     */
    data class PerMinuteRate(
        override val name: String = "",
        val driveRate: String = "",
        val parkRate: String = "",
        override var isCurrent: Boolean = false,
        override val id: String = "",
        val perMinuteRateData: PerMinuteRateData
    ) : Rate
}
