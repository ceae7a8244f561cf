/*
 * Holds a set of data types, a time range filter and a set of origins, and compares and hashes by
 * all three. It is a separate class from the androidx AggregateRequest used for aggregation.
 */
package request

import androidx.health.connect.client.time.TimeRangeFilter

class AggregateRequest(
    val dataTypes: Set<*>,
    val timeRangeFilter: TimeRangeFilter,
    val dataOriginFilter: Set<*>,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rejects null and subclass instances alike.
        if (javaClass != other?.javaClass) return false

        other as AggregateRequest

        if (dataTypes != other.dataTypes) return false
        if (timeRangeFilter != other.timeRangeFilter) return false
        if (dataOriginFilter != other.dataOriginFilter) return false

        return true
    }

    override fun hashCode(): Int {
        // This combines the same three fields that equals compares, so equal requests give equal
        // hashes.
        var result = dataTypes.hashCode()
        result = 31 * result + timeRangeFilter.hashCode()
        result = 31 * result + dataOriginFilter.hashCode()
        return result
    }
}
