/*
 * Orders value pairs ascending by their first component alone.
 */
package dev.jalnonex.encbench

class PointXComparator : Comparator<Pair<Double, Double>> {
    /**
     * Pairs with equal first values compare equal, so stable sorts keep their input order.
     */
    override fun compare(a: Pair<Double, Double>, b: Pair<Double, Double>) = compareValues(a.first, b.first)
}
