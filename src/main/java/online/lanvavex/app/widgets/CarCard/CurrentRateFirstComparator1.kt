package online.lanvavex.app.widgets.CarCard

class CurrentRateFirstComparator1<T> : java.util.Comparator<RatesAdapter.Rate1> {

    /**
     * Negating makes current rates sort first, because false orders before true.
     */
    override fun compare(o1: RatesAdapter.Rate1, o2: RatesAdapter.Rate1) = compareValues(
        !o1.isCurrent,
        !o2.isCurrent
    )
}
