/*
 * Puts current rates before all others, because `compareValues` orders false before true and the
 * comparison uses the negated flag.
 */
package online.lanvavex.app.widgets.CarCard

class CurrentRateFirstComparator1<T> : java.util.Comparator<RatesAdapter.Rate> {

    override fun compare(o1: RatesAdapter.Rate, o2: RatesAdapter.Rate) = compareValues(
        !o1.isCurrent,
        !o2.isCurrent
    )
}
