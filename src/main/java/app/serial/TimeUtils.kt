/*
 * Both functions render the seconds with SimpleDateFormat and differ only in the fraction's
 * precision.
 */
package app.serial

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ISO-8601 timestamps in UTC: milliseconds for a plain Date, nanoseconds for a NanoDate.
 */
object TimeUtils {

    /**
     * A fresh formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
     * shared between threads.
     */
    private fun formatter(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun format(date: Date): String = formatter("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date)

    fun formatNanos(date: Date): String {
        // A plain Date has only milliseconds: time 1500 gives nanos 1500000000, fraction 500000000
        // and "1970-01-01T00:00:01.500000000Z"; floorMod keeps the fraction non-negative before
        // 1970.
        val nanos = if (date is NanoDate) date.nanos else date.time * 1_000_000
        val fraction = String.format(Locale.US, "%09d", Math.floorMod(nanos, 1_000_000_000L))
        return formatter("yyyy-MM-dd'T'HH:mm:ss").format(date) + ".$fraction" + "Z"
    }
}
