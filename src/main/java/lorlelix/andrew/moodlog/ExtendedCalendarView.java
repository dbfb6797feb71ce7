package lorlelix.andrew.moodlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

/**
 * The grid is built only through setCalendar; a view inflated from XML stays empty until then.
 */
public class ExtendedCalendarView extends RelativeLayout
		implements
		AdapterView.OnItemClickListener {

	private CalendarAdapter		adapter;
	private Calendar			calendar	= null;
	private Context context;

	private GridView			gridView;

	@SuppressWarnings ("FieldCanBeLocal")
	private OnDayClickListener dayClickListener;

	private String				extraInfo	= "";

	private int					gesture		= 0;

	public ExtendedCalendarView (Context context, AttributeSet attrs) {
		super (context, attrs);
		this.context = context;
		// Does nothing here because calendar is still null; the grid is built when setCalendar
		// runs.
		initGridView ();
	}

	public ExtendedCalendarView (Context context, AttributeSet attrs,
								 int defStyle) {
		super (context, attrs, defStyle);
		this.context = context;
		initGridView ();
	}

	public ExtendedCalendarView (Context context) {
		super (context);
		this.context = context;
	}

	private void initGridView () {
		if (this.calendar != null) {
			// these will only be triggered when calendarView added programmatically
			try {
				// The hosting context must implement OnDayClickListener, otherwise this throws.
				dayClickListener = (OnDayClickListener) context;
			} catch (ClassCastException e) {
				throw new ClassCastException (context.toString ()
						+ " must implement OnFragmentInteractionListener");
			}

			LayoutParams gridViewParams = new LayoutParams (LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			// a grid from an earlier call makes way for the new one
			removeView (gridView);
			gridView = new GridView (context);

			gridView.setLayoutParams (gridViewParams);

			gridView.setVerticalSpacing (8);
			gridView.setHorizontalSpacing (8);
			gridView.setNumColumns (7);
			gridView.setChoiceMode (GridView.CHOICE_MODE_SINGLE);
			// make the opaque selector show on top of other selector
			gridView.setDrawSelectorOnTop (true);
			// Reads extraInfo, which is why setCalendar assigns it before calling initGridView.
			adapter = new CalendarAdapter(context, this.calendar, extraInfo);

			gridView.setAdapter (adapter);

			gridView.setOnItemClickListener (this);
			addView (gridView);
		}
	}

	/**
	 * Requires setCalendar to have run first, since adapter is null until then.
	 */
	public void refresh () {
		adapter.populateDays ();
		adapter.notifyDataSetChanged ();
	}

	public void setCalendar (Calendar todayDate, String extraInfo) {

		// always set extraInfo before initGridView
		this.calendar = todayDate;
		this.extraInfo = extraInfo;

		// only triggered when calendarView added programatically
		initGridView ();
	}

	public void onItemClick (AdapterView<?> parent, View view, int position,
							 long id) {
		// the weekday headers are not days
		if (position < 7) return;
		// get the date user touched
		DayEntries selectedEvent = (DayEntries) adapter.getItem (position - 7);
		new RecordsInfoDialog (context, selectedEvent).show ();
	}

	public void setGesture (int gesture) {
		this.gesture = gesture;
	}

	public void setOnDayClickListener (OnDayClickListener listener) {
		// Before the grid exists the listener is not stored at all.
		if (gridView != null) {
			this.dayClickListener = listener;
			this.gridView.setOnItemClickListener (this);
		}
	}

	public interface OnDayClickListener {
		void onDayClick (AdapterView<?> adapterView, View view,
						 int cellNumber,
						 long cellId, DayEntries dateInfo);

		void onRecordUpdate (long dateInfo);

		void onAddRecord (long dateInfo);

	}

	private class RecordsInfoDialog extends AlertDialog {

		RecordsInfoDialog (final Context context, final DayEntries dayEntries) {
			super (context);

			// A day of 0 gets no content view, so the dialog shows nothing of its own.
			if (dayEntries.getDay () != 0) {
				LayoutInflater li = (LayoutInflater) context.getSystemService (
						Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout parentLinearLayout = (LinearLayout) li.inflate (
						R.layout.records_info_dialog,
						null);
				final LinearLayout linLayout = parentLinearLayout.findViewById (
						R.id.eventDialogLayout);
				if (dayEntries.getEntries ().size () > 0) {
					for (int i = 0; i < dayEntries.getEntries ().size (); i++) {
						final Entry entry = dayEntries.getEntries ().get (i);
						final long recordId = entry.getId ();
						View row = li.inflate (R.layout.records_info_item_dialog, null);

						TextView dateTextView = row.findViewById (R.id.textView_dialog_date);

						Calendar cal = Calendar.getInstance ();
						cal.setTimeInMillis (entry.getTime ());
						// Date and time are formatted separately with the user's formats and
						// joined by a comma.
						dateTextView.setText (MoodUtils.getDateFormat (context).format (cal.getTime ()) + ", " + MoodUtils.getTimeFormat (context).format (cal.getTime ()));

						TextView severityTextView = row.findViewById (R.id.textView_dialog_severity);
						// The stored mood is converted against the current mood scale, so the
						// shown number follows the scale setting.
						int severityIndex = MoodUtils.toColorIndexReversed (entry.getMood (), AppPreferences.getMoodScale (ExtendedCalendarView.this.context));
						severityTextView.setText (context.getResources ().getString (R.string.mood) + ": " + severityIndex);
						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences (context);

						// Relief tracking defaults to off; tags default to on, medication to a
						// resource value.
						if (sharedPrefs.getBoolean (context.getString (R.string.pref_key_track_relief), false)) {
							TextView reliefText = row.findViewById (R.id.textView_dialog_relief);
							reliefText.setText (context.getResources ().getString (R.string.relief) + ": " + entry.getSleep ());
						} else {
							row.findViewById (R.id.textView_dialog_relief).setVisibility (GONE);
						}

						TextView notesText = row.findViewById (R.id.textView_dialog_notes);
						notesText.setText (context.getResources ().getString (R.string.notes) + ": " + entry.getNote ());

//-- begin tags and meds
						MoodLogDatabase db = new MoodLogDatabase (context);
						// Opened and closed once per entry row.
						db.open ();

						boolean showTags = sharedPrefs.getBoolean (context.getString (R.string.pref_key_track_tag), true);
						TextView tagsView = row.findViewById (R.id.textView_dialog_tags);
						if (showTags) {
							String tagNames = RecordsFragment2.getTagNames (MoodLogDatabase.tagLogsTable, MoodLogDatabase.tagTypesTable, db, recordId);
							// An empty or null name list hides the line instead of showing a bare
							// label.
							if (tagNames != null && !tagNames.equals ("")) {
								tagsView.setText (context.getResources ().getString (R.string.tag) + ": " + tagNames);
							} else {
								tagsView.setVisibility (GONE);
							}
						} else {
							tagsView.setVisibility (GONE);
						}

						boolean trackMedications = sharedPrefs.getBoolean (context.getString (R.string.pref_key_track_medication), context.getResources ().getBoolean (R.bool.default_track_medication));
						TextView medicationsView = row.findViewById (R.id.textView_dialog_medications);
						if (trackMedications) {
							String medNames = RecordsFragment2.getMedicationNames (MoodLogDatabase.medicationLogsTable, MoodLogDatabase.medicationTypesTable, db, recordId);
							if (medNames != null && !medNames.equals ("")) {
								medicationsView.setText (context.getResources ().getString (R.string.medication) + ": " + medNames);
							} else {
								medicationsView.setVisibility (GONE);
							}
						} else {
							medicationsView.setVisibility (GONE);
						}

						db.close ();

						Button updateButton = row.findViewById (R.id.button_update);
						updateButton.setOnClickListener (new View.OnClickListener () {
							@Override
							public void onClick (View v) {
								RecordsInfoDialog.this.dismiss ();
								if (dayClickListener != null) {
									dayClickListener.onRecordUpdate (recordId);
								}
							}
						});

						Button deleteButton = row.findViewById (R.id.button_delete);
						deleteButton.setOnClickListener (new View.OnClickListener () {
							@Override
							public void onClick (View v) {
								RecordsInfoDialog.this.dismiss ();
								AlertDialog.Builder dialog = new AlertDialog.Builder (context);
								dialog.setMessage (context.getResources ().getString (R.string.delete_record_msg));
								dialog.setPositiveButton (context.getResources ().getString (R.string.menu_delete), new DialogInterface.OnClickListener () {
											@Override
											public void onClick (DialogInterface dialog, int which) {
												// The record id, as a string, is passed as the
												// delete selection argument.
												String strId = recordId + "";
												FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance (context);
												AnalyticsLogger.logEvent (context, mFirebaseAnalytics, "log_management", "delete_log");
												// The toast and refresh happen only when the
												// provider reports at least one row deleted.
												if (context.getContentResolver ().delete (TagListProvider.mainTableUri, strId, null) > 0) {
													Toast.makeText (context, context.getResources ().getString (R.string.delete_successful), Toast.LENGTH_SHORT).show ();
													refresh ();
												}
											}
										});
								dialog.setNegativeButton (context.getResources ().getString (R.string.cancel), new DialogInterface.OnClickListener () {
											@Override
											public void onClick (DialogInterface dialog, int which) {

											}
										});
								dialog.show ();

							}
						});


						// Inserting at index 0 shows the last entry first and keeps views already
						// in the layout, such as the dialog buttons, below the rows.
						linLayout.addView (row, 0);
					}
				} else {
					this.setTitle (context.getResources ().getString (R.string.no_records));
				}
				final Button cancelButton = linLayout.findViewById (R.id.button_dialog_cancel);
				cancelButton.setOnClickListener (new View.OnClickListener () {
					@Override
					public void onClick (View v) {
						RecordsInfoDialog.this.dismiss ();
					}
				});

				final Button newLogButton = linLayout.findViewById (R.id.button_dialog_new_headache);
				newLogButton.setOnClickListener (new View.OnClickListener () {
					@Override
					public void onClick (View v) {
						RecordsInfoDialog.this.dismiss ();
						Calendar cal = Calendar.getInstance ();
						// Only year, month and day are set, so the time of day stays the current
						// time and becomes part of the passed value.
						cal.set (dayEntries.getYear (), dayEntries.getMonth (), dayEntries.getDay ());
						long date = cal.getTimeInMillis ();
						if (dayClickListener != null) {
							dayClickListener.onAddRecord (date);
						}
					}
				});
				this.setView (parentLinearLayout);
			}
		}


	}
}
