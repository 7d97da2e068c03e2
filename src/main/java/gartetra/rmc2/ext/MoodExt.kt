/*
 * Decides whether the current clock time falls within a mood window given as HH:mm strings. Both
 * ends are inclusive, and times are compared at minute precision.
 */
package gartetra.rmc2.ext

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import gartetra.rmc2.model.mood.MoodWindow

fun MoodWindow.isCurrent(): Boolean {
    val currentTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

    val start = timeStart.timeToDate()
    val end = timeEnd.timeToDate()
    val now = currentTime.timeToDate()

    // This is true when now is strictly between start and end, or equal to either one. A window
    // whose end is earlier than its start, such as 22:00 to 02:00, matches only at its two end
    // times.
    return now?.after(start)?.and(now.before(end)) ?: false || now?.time == start?.time || end?.time == now?.time
}

private fun String.timeToDate(addMinutes: Int = 0): Date? {
    val format = SimpleDateFormat("HH:mm", Locale.getDefault())
    // Text that is not in HH:mm form makes parse throw a ParseException.
    val date = format.parse(this)

    // Move every time onto the same fixed day so only the time of day is compared
    val calendar = Calendar.getInstance()
    calendar.time = date
    calendar.add(Calendar.MINUTE, addMinutes)
    calendar.set(1, 1, 1)

    return calendar.time
}
