package lorlelix.andrew.moodlog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A preference holding a time of day, stored as a long in epoch milliseconds. A click opens a
 * time picker that starts from the stored time (the current time when none is stored).
 */
public class TimePreference extends Preference implements TimePickerDialog.OnTimeSetListener {

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(getPersistedLong(time.getTimeInMillis()));

        new TimePickerDialog(getContext(), this, time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE), MoodUtils.is24Hour(getContext())).show();
    }

    /**
     * The new value is today at the chosen hour and minute. It goes to the change listener first
     * and is stored only if the listener accepts it.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);

        Long value = time.getTimeInMillis();
        if (callChangeListener(value)) {
            persistLong(value);
        }
    }
}
