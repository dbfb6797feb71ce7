package lorlelix.andrew.moodlog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * The hosting activity must implement DateSelectionListener. onAttach throws otherwise.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog
        .OnDateSetListener {

    /**
     * Callback interface to tell the callback that the Date has been selected
     */
    interface DateSelectionListener {
        void onDateChosen(Calendar date);
    }

    /* Fields */
    private DateSelectionListener listener;

    /**
     * Constructor to create a DatePickerFragment object
     */
    public DatePickerFragment() {
    }

    /**
     * Creates a new DatePickerDialog object
     *
     * @param savedInstanceState a Bundle for saved instance states, if applicable
     * @return DatePickerDialog object
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        // The picker opens on today's date.
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is the same convention DatePickerDialog uses, so no
        // conversion is needed.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year,
                month, day);
    }

    /**
     * What to do when a date is chosen
     *
     * @param view  the date picker
     * @param year  the year
     * @param month the month
     * @param day   the day
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The instance starts at the current moment, and set() changes only the date. The chosen
        // day therefore keeps the current time of day.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        // listener is assigned in onAttach. This assumes the fragment was attached to an activity
        // first.
        listener.onDateChosen(cal);
    }

    /**
     * Assigns the date selection listener
     *
     * @param activity the Activity to attach (bind)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a message naming the
            // interface.
            listener = (DateSelectionListener) activity;

        } catch (ClassCastException ex) {
            // The activity doesn't implement the interface; throw an exception
            throw new ClassCastException(activity.toString() + " must implement "
                    + DateSelectionListener.class.getName());
        }
    }
}
