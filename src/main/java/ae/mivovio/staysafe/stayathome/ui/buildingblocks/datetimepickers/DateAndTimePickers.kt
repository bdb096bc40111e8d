/*
 * Lets the user pick a date and then a time in two dialogs that write into one Calendar, and
 * formats a Calendar with the device's locale date and time formats. startDateAndTimePicker opens
 * the time picker only from the date listener, and only the time listener calls the caller's
 * callback, so dismissing either dialog ends the chain.
 */
package ae.mivovio.staysafe.stayathome.ui.buildingblocks.datetimepickers

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.format.DateFormat
import java.util.Calendar
import java.util.GregorianCalendar

class DateAndTimePickers(private val activity: Activity) {

    fun format(calendar: Calendar): CharSequence =
        DateFormat.getDateFormat(activity).format(calendar.time) + " " +
                DateFormat.getTimeFormat(activity).format(calendar.time)

    /**
     * Calendar and the dialog both use zero-based months, so values pass through unchanged.
     */
    private fun startDatePicker(calendar: Calendar, andThen: (Calendar) -> Unit = {}) {
        val datePickerDialog = android.app.DatePickerDialog(
            activity,
            DatePickerDialog.OnDateSetListener { _, year, month, day ->
                calendar.set(year, month, day)
                andThen(calendar)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.show()
    }

    private fun startTimePicker(calendar: Calendar, andThen: (Calendar) -> Unit = {}) {
        TimePickerDialog(
            activity,
            TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                andThen(calendar)
            },
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(activity)
        ).show()
    }

    /**
     * The caller's Calendar is changed in place, and the default is the current time.
     */
    fun startDateAndTimePicker(calendar: Calendar = GregorianCalendar(), andThen: (Calendar) -> Unit) {
        startDatePicker(calendar) {
            startTimePicker(it, andThen)
        }
    }
}
