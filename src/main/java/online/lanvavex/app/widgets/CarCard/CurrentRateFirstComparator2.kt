/*
 * Puts current rates first by comparing the negated `isCurrent` flags, since false sorts before
 * true; ties keep their order under a stable sort.
 */
package online.lanvavex.app.widgets.CarCard

class CurrentRateFirstComparator2<T> : Comparator<RatesAdapter.Rate> {

    override fun compare(o1: RatesAdapter.Rate, o2: RatesAdapter.Rate) = compareValues(
        !o1.isCurrent,
        !o2.isCurrent
    )
}
