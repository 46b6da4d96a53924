package dev.jalnonex.encbench

/** Muted series sort first, so they are drawn beneath the vivid ones. */
class MutedFirstComparator : Comparator<ChartSeries> {
    /**
     * compareValues puts false before true, so negating puts muted series first.
     */
    override fun compare(a: ChartSeries, b: ChartSeries) = compareValues(!a.muted, !b.muted)
}
