/*
 * Shows the app's home screen: a summary of the user's mood logs, plus the button that starts a
 * new log. On its first creation it seeds default tags and medications through the content
 * provider, and it may show an intro dialog. Each time its view is built it opens the mood
 * database and fills in the total count, last log time, time since, average severity, most common
 * items and latest labels. Each summary row is gated by a shared preference and is hidden when its
 * data is missing. The host activity must implement HomeActionListener: the listener is set in
 * onAttach, cleared in onDetach, and receives the new-log action from the button.
 */
package lorlelix.andrew.moodlog;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Locale;

public class HomeFragment extends Fragment implements View.OnClickListener
{
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	
	/**
	 * The host activity, set in onAttach and cleared in onDetach, so onClick checks it for null
	 * before forwarding an action.
	 */
	private HomeActionListener listener;
	/**
	 * Set once in onCreate and passed to AnalyticsLogger by the share and new-log handlers.
	 */
	private FirebaseAnalytics analytics;
	
	/**
	 * Builds and shows a dialog that cannot be cancelled and can only be closed with its continue
	 * button. The dialog's view holds a checkbox that turns medication tracking on or off.
	 */
	private void showIntroDialog()
	{
		// The intro is only shown for English
		String language = Locale.getDefault().getDisplayLanguage();
		// getDisplayLanguage returns the language name in the default locale's own language, so
		// the check below passes only when that name is exactly "English".
		MoodUtils.log("LANGZ", "current language: " + language);
		if (language.equals("English"))
		{
			View view = View.inflate(requireContext(), R.layout.intro_checkbox, null);
			CheckBox checkbox = view.findViewById(R.id.checkbox);
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Writes the preference on every toggle, so the choice is saved even before
					// the dialog is dismissed.
					AppPreferences.setTrackMedication(requireContext(), isChecked);
				}
			});
			checkbox.setText(R.string.track_medications);
			AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
			builder.setTitle(R.string.intro_title);
			builder.setMessage(R.string.intro_msg)
					.setView(view)
					.setCancelable(false)
					.setNegativeButton(R.string.continue_msg, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					})
					.show();
		}
	}
	
	/**
	 * Inserts one row per string in the array resource, each holding only a label, into the table
	 * picked by key. An empty array inserts nothing.
	 */
	private void insertLabels(int resid, String key)
	{
		String[] array = getResources().getStringArray(resid);
		
		// A single ContentValues is reused; each put replaces the previous label, so every insert
		// carries only the current element.
		ContentValues values = new ContentValues();
		for (int i = 0; i < array.length; i++)
		{
			values.put("label", array[i]);
			requireActivity().getContentResolver().insert(
					Uri.parse(TagListProvider.tagTypeTableUri + "/" + key), values);
		}
	}
	
	/**
	 * Inserts one tag row per label, taking the positive and mental values from the same index of
	 * the two int arrays. Both int arrays must be at least as long as the label array, or the loop
	 * throws ArrayIndexOutOfBoundsException. For example, with three labels, row 1 gets
	 * rootTags[1], rootPos[1] and rootMental[1].
	 */
	private void insertTags(int froot, int fpos, int fmental, String key)
	{
		// Get the strings of tags out of the root xml
		String[] rootTags = getResources().getStringArray(froot);
		
		// Get the defaults of positive
		int[] rootPos = getResources().getIntArray(fpos);
		
		// Get the defaults of mental
		int[] rootMental = getResources().getIntArray(fmental);
		
		ContentValues values = new ContentValues();
		for (int i = 0; i < rootTags.length; i++)
		{
			values.put("label", rootTags[i]);
			values.put("positive", rootPos[i]);
			values.put("mental", rootMental[i]);
			requireActivity().getContentResolver().insert(
					Uri.parse(TagListProvider.tagTypeTableUri + "/" + key), values);
		}
	}
	
	/**
	 * Seeds default tags and medications only while the first-launch preference is missing or
	 * true, then clears it so later fragment creations skip the inserts. Because it runs from
	 * onCreate, the intro dialog appears at most once through this path.
	 */
	private void insertDefaultData()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
		boolean first = prefs.getBoolean(
				requireActivity().getString(R.string.pref_key_first_launch),
				true);
		
		// The flag is cleared only after both inserts have been issued. If an insert throws, the
		// flag stays true and seeding is attempted again on the next creation.
		if (first)
		{
			// Get the strings of tags out of the root xml
			insertTags(R.array.default_tags,
					R.array.default_tags_positive_default,
					R.array.default_tags_mental_default,
					MoodLogDatabase.tagTypesTable);
			
			// Get defaults of medications
			insertLabels(R.array.default_medications,
					MoodLogDatabase.medicationTypesTable);
			
			// Set it so this only happens once
			prefs.edit()
					.putBoolean(
							requireActivity().getString(R.string.pref_key_first_launch),
							false)
					.apply();
			
			// Shown after the preference edit, so the intro does not depend on when the
			// asynchronous apply finishes writing.
			showIntroDialog();
		}
	}
	
	/**
	 * Fills the "most common" rows from a database connection of its own, opened here and closed
	 * at the end. A row shows its label only if its preference is on and the query returned a
	 * non-null value; otherwise the row and its divider are set to GONE.
	 */
	private void populateCommonTags(View view)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
		MoodLogDatabase db = new MoodLogDatabase(requireActivity());
		db.open();
		
		// The tag and medication rows default to shown when their preference has never been set.
		// The per-category rows below take their defaults from boolean resources.
		String mostCommonTag = db.getMostFrequentLabel(LogTypes.tagType);
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_common_tag),
				true) && mostCommonTag != null)
		{
			TextView tv = view.findViewById(R.id.textView_mostCommonTag);
			tv.setText(mostCommonTag);
		}
		else
		{
			view.findViewById(R.id.linearLayout_commonTag).setVisibility(View.GONE);
			view.findViewById(R.id.viewDivider_commonTag).setVisibility(View.GONE);
		}
		
		// The integer picks a tag category: 0 fills the positive row, 1 negative, 2 neutral, 3
		// mental, 4 physical and 5 other, matching the view ids each result is written to.
		String mostCommonPositive = db.getMostFrequentTagLabel(0);
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_common_positive),
				getResources().getBoolean(R.bool.default_home_screen_common_positive)) && mostCommonPositive != null)
		{
			TextView tv = view.findViewById(R.id.textView_mostCommonPositive);
			tv.setText(mostCommonPositive);
			// Visibility is set explicitly here as well as in the else branch, so the row's final
			// state does not depend on its visibility in the layout.
			view.findViewById(R.id.linearLayout_commonPositive).setVisibility(View.VISIBLE);
			view.findViewById(R.id.viewDivider_commonPositive).setVisibility(View.VISIBLE);
		}
		else
		{
			view.findViewById(R.id.linearLayout_commonPositive).setVisibility(View.GONE);
			view.findViewById(R.id.viewDivider_commonPositive).setVisibility(View.GONE);
		}
		
		String mostCommonNegative = db.getMostFrequentTagLabel(1);
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_common_negative),
				getResources().getBoolean(R.bool.default_home_screen_common_negative)) && mostCommonNegative != null)
		{
			TextView tv = view.findViewById(R.id.textView_mostCommonNegative);
			tv.setText(mostCommonNegative);
			view.findViewById(R.id.linearLayout_commonNegative).setVisibility(View.VISIBLE);
			view.findViewById(R.id.viewDivider_commonNegative).setVisibility(View.VISIBLE);
		}
		else
		{
			view.findViewById(R.id.linearLayout_commonNegative).setVisibility(View.GONE);
			view.findViewById(R.id.viewDivider_commonNegative).setVisibility(View.GONE);
		}
		
		String mostCommonNeutral = db.getMostFrequentTagLabel(2);
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_common_neutral),
				getResources().getBoolean(R.bool.default_home_screen_common_neutral)) && mostCommonNeutral != null)
		{
			TextView tv = view.findViewById(R.id.textView_mostCommonNeutral);
			tv.setText(mostCommonNeutral);
			view.findViewById(R.id.linearLayout_commonNeutral).setVisibility(View.VISIBLE);
			view.findViewById(R.id.viewDivider_commonNeutral).setVisibility(View.VISIBLE);
		}
		else
		{
			view.findViewById(R.id.linearLayout_commonNeutral).setVisibility(View.GONE);
			view.findViewById(R.id.viewDivider_commonNeutral).setVisibility(View.GONE);
		}
		
		String mostCommonMental = db.getMostFrequentTagLabel(3);
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_common_mental),
				getResources().getBoolean(R.bool.default_home_screen_common_mental)) && mostCommonMental != null)
		{
			TextView tv = view.findViewById(R.id.textView_mostCommonMental);
			tv.setText(mostCommonMental);
			view.findViewById(R.id.linearLayout_commonMental).setVisibility(View.VISIBLE);
			view.findViewById(R.id.viewDivider_commonMental).setVisibility(View.VISIBLE);
		}
		else
		{
			view.findViewById(R.id.linearLayout_commonMental).setVisibility(View.GONE);
			view.findViewById(R.id.viewDivider_commonMental).setVisibility(View.GONE);
		}
		
		String mostCommonPhysical = db.getMostFrequentTagLabel(4);
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_common_physical),
				getResources().getBoolean(R.bool.default_home_screen_common_physical)) && mostCommonPhysical != null)
		{
			TextView tv = view.findViewById(R.id.textView_mostCommonPhysical);
			tv.setText(mostCommonPhysical);
			view.findViewById(R.id.linearLayout_commonPhysical).setVisibility(View.VISIBLE);
			view.findViewById(R.id.viewDivider_commonPhysical).setVisibility(View.VISIBLE);
		}
		else
		{
			view.findViewById(R.id.linearLayout_commonPhysical).setVisibility(View.GONE);
			view.findViewById(R.id.viewDivider_commonPhysical).setVisibility(View.GONE);
		}
		
		// The last category. Only the shown case is handled here, so when the preference is off or
		// no label is found, the row keeps whatever visibility it already has.
		String mostCommonOther = db.getMostFrequentTagLabel(5);
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_common_other),
				getResources().getBoolean(R.bool.default_home_screen_common_other)) && mostCommonOther != null)
		{
			TextView tv = view.findViewById(R.id.textView_mostCommonOther);
			tv.setText(mostCommonOther);
			view.findViewById(R.id.linearLayout_commonOther).setVisibility(View.VISIBLE);
			view.findViewById(R.id.viewDivider_commonOther).setVisibility(View.VISIBLE);
		}

		
		// Medication uses the same lookup as the tag row, but with the medication log type.
		String mostCommonMedication = db.getMostFrequentLabel(LogTypes.medicationType);
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_common_medication),
				true) && mostCommonMedication != null)
		{
			TextView tv = view.findViewById(R.id.textView_mostCommonMedication);
			tv.setText(mostCommonMedication);
		}
		else
		{
			view.findViewById(R.id.linearLayout_commonMed).setVisibility(View.GONE);
			view.findViewById(R.id.viewDivider_commonMed).setVisibility(View.GONE);
		}
		
		// Closed only after all seven queries, since every lookup above shares this one open
		// connection.
		db.close();
	}
	
	/**
	 * Fills the "latest labels" rows for the six tag categories, using the same 0 to 5 indices as
	 * populateCommonTags. A row is made visible only when its preference is on and the query
	 * returns text. Otherwise nothing is changed, and the row keeps its visibility from the
	 * layout.
	 */
	private void populateRecentTags(View view)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
		MoodLogDatabase db = new MoodLogDatabase(requireActivity());
		db.open();
		
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_recent_positive),
				getResources().getBoolean(R.bool.default_home_screen_recent_positive)))
		{
			String latestLabels = db.getLatestTagLabels(0);
			if (latestLabels != null)
			{
				TextView tv = view.findViewById(R.id.textView_latestPositive);
				tv.setText(latestLabels);
				view.findViewById(R.id.linearLayout_latestPositive).setVisibility(View.VISIBLE);
				view.findViewById(R.id.viewDivider_latestPositive).setVisibility(View.VISIBLE);
			}
		}

		
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_recent_negative),
				getResources().getBoolean(R.bool.default_home_screen_recent_negative)))
		{
			String latestLabels = db.getLatestTagLabels(1);
			if (latestLabels != null)
			{
				TextView tv = view.findViewById(R.id.textView_latestNegative);
				tv.setText(latestLabels);
				view.findViewById(R.id.linearLayout_latestNegative).setVisibility(View.VISIBLE);
				view.findViewById(R.id.viewDivider_latestNegative).setVisibility(View.VISIBLE);
			}
		}

		
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_recent_neutral),
				getResources().getBoolean(R.bool.default_home_screen_recent_neutral)))
		{
			String latestLabels = db.getLatestTagLabels(2);
			if (latestLabels != null)
			{
				TextView tv = view.findViewById(R.id.textView_latestNeutral);
				tv.setText(latestLabels);
				view.findViewById(R.id.linearLayout_latestNeutral).setVisibility(View.VISIBLE);
				view.findViewById(R.id.viewDivider_latestNeutral).setVisibility(View.VISIBLE);
			}
		}

		
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_recent_mental),
				getResources().getBoolean(R.bool.default_home_screen_recent_mental)))
		{
			String latestLabels = db.getLatestTagLabels(3);
			if (latestLabels != null)
			{
				TextView tv = view.findViewById(R.id.textView_latestMental);
				tv.setText(latestLabels);
				view.findViewById(R.id.linearLayout_latestMental).setVisibility(View.VISIBLE);
				view.findViewById(R.id.viewDivider_latestMental).setVisibility(View.VISIBLE);
			}
		}

		
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_recent_physical),
				getResources().getBoolean(R.bool.default_home_screen_recent_physical)))
		{
			String latestLabels = db.getLatestTagLabels(4);
			if (latestLabels != null)
			{
				TextView tv = view.findViewById(R.id.textView_latestPhysical);
				tv.setText(latestLabels);
				view.findViewById(R.id.linearLayout_latestPhysical).setVisibility(View.VISIBLE);
				view.findViewById(R.id.viewDivider_latestPhysical).setVisibility(View.VISIBLE);
			}
		}

		
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_recent_other),
				getResources().getBoolean(R.bool.default_home_screen_recent_other)))
		{
			String latestLabels = db.getLatestTagLabels(5);
			if (latestLabels != null)
			{
				TextView tv = view.findViewById(R.id.textView_latestOther);
				tv.setText(latestLabels);
				view.findViewById(R.id.linearLayout_latestOther).setVisibility(View.VISIBLE);
				view.findViewById(R.id.viewDivider_latestOther).setVisibility(View.VISIBLE);
			}
		}

		
		db.close();
	}

	/**
	 * Fragments are recreated by the framework through a no-argument constructor, so this must
	 * stay public and empty.
	 */
	public HomeFragment()
	{
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment HomeFragment.
	 */
	public static HomeFragment newInstance(String param1, String param2)
	{
		// The two strings are stored in the arguments bundle under ARG_PARAM1 and ARG_PARAM2.
		HomeFragment fragment = new HomeFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Puts a new AdFragment into the ad container through the parent fragment manager, replacing
	 * any fragment already there. commit() schedules the change and does not run it at once.
	 */
	void addAdFragment()
	{
		FragmentManager fmgr = this.getParentFragmentManager();
		
		// Put the ad fragment into its container
		FragmentTransaction ft = fmgr.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		Fragment fragment = new AdFragment();
		ft.replace(R.id.ad_container, fragment);
		ft.commit();
	}

	/**
	 * Enables the share menu, gets the analytics instance and seeds first-launch data. This runs
	 * once per fragment instance, before the view is built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		analytics = FirebaseAnalytics.getInstance(requireContext());
		
		insertDefaultData();
	}
	
	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
	{
		// Inflates the share item handled in onOptionsItemSelected.
		inflater.inflate(R.menu.share_icon_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Builds the summary in a fixed order: ad toggle, launch count, then the database-backed rows.
	 * It closes its own connection before the populate methods open theirs, and finally checks for
	 * an update message.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
	                                  Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_home, container, false);
		
		FloatingActionButton fab = root.findViewById(R.id.fab_new_log);
		fab.setOnClickListener(this);
		
		// A static flag on MainActivity decides whether the ad is added or removed each time the
		// view is created.
		if (MainActivity.showUpgradeDialog)
		{
			// Show the ad fragment
			addAdFragment();
		}
		else
		{
			// Remove the ad fragment if it is there
			removeAdFragment();
		}
		
		// Runs on every view creation, so returning to the home screen counts as another launch.
		RatingManager.incrementLaunchCount(this.getActivity());
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		MoodLogDatabase db = new MoodLogDatabase(getActivity());
		db.open();
		
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_total_logs),
				true))
		{
			// Set total logs
			long total = db.countMainLogs();
			TextView logTotal = root.findViewById(R.id.textView_total_logs);
			// Concatenating with an empty string turns the long into text; for example, 42 logs
			// displays "42".
			logTotal.setText("" + total);
		}
		else
		{
			root.findViewById(R.id.linearLayout_totalLogs).setVisibility(View.GONE);
		}
		
		long mostRecentLog = db.getLatestLogTime();
		// A latest time of zero or less is treated as "no logs", which hides both the most-recent
		// and time-since rows in the else branch.
		if (mostRecentLog > 0)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mostRecentLog);
			
			if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_most_recent),
					true))
			{
				TextView tv = root.findViewById(R.id.textView_lastLog);
				tv.setText(MoodUtils.getDateFormat(requireActivity()).format(cal.getTime()));
			}
			else
			{
				root.findViewById(R.id.linearLayout_mostRecent).setVisibility(View.GONE);
				root.findViewById(R.id.viewDivider_mostRecent).setVisibility(View.GONE);
			}
			
			if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_days_since),
					true))
			{
				// A Calendar is used only to hold the elapsed milliseconds between now and the
				// latest log. The three units are truncated separately from that value.
				Calendar now = Calendar.getInstance();
				
				// Subtract the two
				now.setTimeInMillis(now.getTimeInMillis() - cal.getTimeInMillis());
				
				long difference = now.getTimeInMillis();
				long days = difference / 1000 / 60 / 60 / 24;
				long hours = difference / 1000 / 60 / 60;
				long minutes = difference / 1000 / 60;
				
				String msg = "";
				// Checked from the smallest unit up. For example, 90 minutes (5,400,000 ms) gives
				// minutes 90 and hours 1, which shows "1" plus the hours string. 36 hours gives
				// days 1, which picks the singular day string. Under 2 minutes shows the "moments
				// ago" text.
				if (minutes < 2)
				{
					msg = requireActivity().getString(R.string.moments_ago);
				}
				else if (hours < 1)
				{
					msg = minutes + " " + requireActivity().getString(R.string.minutes);
				}
				else if (hours < 24)
				{
					msg = hours + " " + requireActivity().getString(R.string.hours);
				}
				else if (days == 1)
				{
					msg = days + " " + requireActivity().getString(R.string.day);
				}
				else
				{
					msg = days + " " + requireActivity().getString(R.string.days);
				}
				
				TextView tv = root.findViewById(R.id.textView_daysSince);
				tv.setText(msg);
			}
			else
			{
				root.findViewById(R.id.linearLayout_timeSinceLastOccurrence).setVisibility(View.GONE);
				root.findViewById(R.id.viewDivider_timeSinceLastOccurrence).setVisibility(View.GONE);
			}
		}
		else
		{
			root.findViewById(R.id.linearLayout_timeSinceLastOccurrence).setVisibility(View.GONE);
			root.findViewById(R.id.viewDivider_timeSinceLastOccurrence).setVisibility(View.GONE);
			root.findViewById(R.id.linearLayout_mostRecent).setVisibility(View.GONE);
			root.findViewById(R.id.viewDivider_mostRecent).setVisibility(View.GONE);
		}
		
		
		if (preferences.getBoolean(requireActivity().getString(R.string.pref_key_home_screen_average_severity),
				true))
		{
			// Get average severity
			TextView tv = root.findViewById(R.id.textView_averageSeverity);
			// null is passed as the first argument, and the result is formatted for the mood scale
			// the user has chosen.
			tv.setText(db.formatAverageSeverity(null, AppPreferences.getMoodScale(requireContext())));
		}
		else
		{
			root.findViewById(R.id.linearLayout_avgSeverity).setVisibility(View.GONE);
			root.findViewById(R.id.viewDivider_avgSeverity).setVisibility(View.GONE);
		}
		
		// Closed before populateCommonTags and populateRecentTags, each of which opens and closes
		// its own connection.
		db.close();
		
		populateCommonTags(root);
		populateRecentTags(root);
		
		// Runs after the view is filled, with the host activity as context.
		UpdateDialog.showUpdateMessageIfNeeded(requireActivity());
		
		return root;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// Dropping the reference means a button click after detachment logs the event but forwards
		// no action.
		listener = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item)
	{
		// Builds a plain-text send intent with the app name as subject and a share message plus
		// store link as body, then shows the system chooser. Returning true marks the item as
		// handled; other items go to super.
		if (item.getItemId() == R.id.menu_item_share)
		{
			AnalyticsLogger.logEvent(requireContext(), analytics,
					"information", "share_app");
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg) +
					"\nhttps://play.google.com/store/apps/details?id=lorlelix.andrew.moodlog");
			startActivity(Intent.createChooser(sendIntent,getString(R.string.share)));
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		// The analytics event is logged before the null check, so it is recorded even when no
		// listener is attached.
		AnalyticsLogger.logEvent(requireContext(), analytics,
				"log_management", "new_log_from_home");
		if (listener != null)
		{
			listener.onHomeAction(HomeActionListener.NEW_LOG);
		}
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
		try
		{
			// The host activity must implement HomeActionListener. If it does not, the cast fails
			// and a ClassCastException with a descriptive message is thrown at attach time rather
			// than on the first click.
			listener = (HomeActionListener) requireActivity();
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(requireActivity().toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * Callback the host activity implements to receive actions from this fragment; NEW_LOG is
	 * currently the only action code sent.
	 */
	public interface HomeActionListener
	{
		int NEW_LOG = 1;
		
		void onHomeAction(int action);
	}
	
	/**
	 * Removes whatever fragment currently sits in the ad container, if any. Any exception is
	 * caught and printed, so a failure here never interrupts building the view.
	 */
	void removeAdFragment()
	{
		try
		{
			// getParentFragmentManager throws IllegalStateException when the fragment is not
			// associated with a fragment manager, which the catch below absorbs.
			FragmentManager fmgr = this.getParentFragmentManager();
			
			// Check if it's been added already
			Fragment fragment = fmgr.findFragmentById(R.id.ad_container);
			
			if (fragment != null)
			{
				// Take the ad fragment out again
				FragmentTransaction ft = fmgr.beginTransaction();
				// The close transition mirrors the open transition used in addAdFragment.
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				ft.remove(fragment);
				ft.commit();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
