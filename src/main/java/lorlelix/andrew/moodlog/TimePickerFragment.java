/*
 * Shows a time picker preset to the hour and minute of the "time" argument in milliseconds, or of
 * the current time when there are no arguments. The chosen time goes to the host through
 * OnTimeChosenListener, which onAttach requires the host to implement.
 */
package lorlelix.andrew.moodlog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener{
	
	public interface OnTimeChosenListener {
		void onTimeChosen(Calendar c);
	}

	
	private OnTimeChosenListener listener;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        
        // When arguments are set, "time" replaces the current time, and a missing key reads as 0.
        if(getArguments()!=null){
        	c.setTimeInMillis(getArguments().getLong("time"));
        	hour = c.get(Calendar.HOUR_OF_DAY);
        	minute = c.get(Calendar.MINUTE);
        }

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute, MoodUtils.is24Hour(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// The result keeps today's date and the current seconds, and only the hour and minute come
		// from the picker.
		Calendar cal = Calendar.getInstance();
		// Do something with the time chosen by the user
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        listener.onTimeChosen(cal);

	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (OnTimeChosenListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement " + OnTimeChosenListener.class.getName());
		}
	}

}
