/*
 * Shows one page of mood records as a month calendar plus an optional average-mood line, both
 * limited by a filter string. newInstance packs the mode, section, page index and filter into the
 * fragment arguments, and onCreate unpacks them into fields. onCreateView looks up the views, then
 * onStart feeds the calendar and builds the where clause for showAverageMood, which opens the
 * database, formats the average and closes it again. The add action in the options menu goes to
 * the host activity, which onAttach casts to RecordsListener.
 */
package lorlelix.andrew.moodlog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Shows mood records in a calendar together with the average mood
 */
public class RecordsFragment extends Fragment {
    /**
     * Argument keys. newInstance writes under these keys and onCreate reads them back.
     */
    private static final String KEY_RECORDS_MODE = "recordsMode",
            KEY_NAV_SECTION = "navSection",
            KEY_PAGE_INDEX = "pageIndex",
            KEY_RECORDS_FILTER = "recordsFilter";

    /**
     * Prepended as-is to the where clause in onStart, right before "(start_time", so a non-empty
     * filter has to end with a joining word such as " AND " for the clause to stay valid.
     */
    private String recordsFilter;

    /**
     * recordsMode picks the period used for the average; pageIndex is passed to both the calendar
     * and the average period lookups.
     */
    private int navSection, recordsMode, pageIndex;

    private FirebaseAnalytics analytics;

    private LinearLayout averageMoodLayout;
    private TextView averageMoodText;

    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private RecordsListener recordsListener;

    /**
     * Assigned in onCreateView and first used in onStart, which runs after it.
     */
    ExtendedCalendarView calendarView;

    /**
     * Values go into the arguments Bundle rather than fields because the framework restores
     * arguments when it recreates the fragment, and plain fields would be lost.
     */
    public static RecordsFragment newInstance(int recordsMode, int navSection, int pageIndex, String recordsFilter) {
        RecordsFragment fragment = new RecordsFragment();
        Bundle args = new Bundle();

        args.putInt(KEY_RECORDS_MODE, recordsMode);
        args.putInt(KEY_NAV_SECTION, navSection);
        args.putInt(KEY_PAGE_INDEX, pageIndex);
        args.putString(KEY_RECORDS_FILTER, recordsFilter);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public RecordsFragment() {

    }

    public interface RecordsListener {
        void onAddRecord(int requestCode);
    }


    /**
     * The whereCondition string is handed straight to formatAverageSeverity. A new database
     * connection is opened and closed on each call. Needs the views from onCreateView, so it must
     * not run before that.
     */
    private void showAverageMood(String whereCondition) {
        MoodUtils.log("AVGZ","show average mood");
        // The preference is read on each call, so a change to it takes effect the next time
        // onStart runs.
        if(AppPreferences.isShowAverageMood(requireContext())) {
            MoodLogDatabase moodLogDatabase = new MoodLogDatabase(getActivity());
            moodLogDatabase.open();

            // Result is the label, a space, then the average formatted for the mood scale
            // currently set in preferences.
            String averageMoodStr = requireContext().getString(R.string.average_severity_colon) + " " +
                    moodLogDatabase.formatAverageSeverity(whereCondition,AppPreferences.getMoodScale(requireContext()));


            moodLogDatabase.close();

            averageMoodText.setText(averageMoodStr);

            averageMoodLayout.setVisibility(View.VISIBLE);

        }else{
            averageMoodLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the fragment would not receive onOptionsItemSelected for action_add.
        setHasOptionsMenu(true);

        this.analytics = FirebaseAnalytics.getInstance(requireContext());


        // With no arguments (direct construction), the fields keep their defaults: 0 for the ints
        // and null for the filter.
        if (getArguments() != null) {
            recordsMode = getArguments().getInt(KEY_RECORDS_MODE);

            navSection = getArguments().getInt(KEY_NAV_SECTION);
            pageIndex = getArguments().getInt(KEY_PAGE_INDEX);

            recordsFilter = getArguments().getString(KEY_RECORDS_FILTER);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        calendarView = view.findViewById(R.id.calendar);

        averageMoodLayout = view.findViewById(R.id.layout_averageMood);
        averageMoodText = view.findViewById(R.id.textView_averageMood);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, menu clicks skip the listener because of the null check in onOptionsItemSelected.
        recordsListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Passes request code 1 to the host, and returns true even without a listener, so the
        // click counts as handled either way.
        if (id == R.id.action_add) {
            if (recordsListener != null) {
                recordsListener.onAddRecord(1);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Replacing null keeps the concatenation below from inserting the text "null".
        if (recordsFilter == null)
            recordsFilter = "";

        // The calendar always shows a month (PERIOD_MONTH), whatever recordsMode is; only the
        // average follows recordsMode.
        calendarView.setCalendar(
                MoodUtils.getPeriodStart(MoodUtils.PERIOD_MONTH, pageIndex, getActivity()),
                recordsFilter);

        // Example: with an empty filter and a period from 1000 to 2000 ms, this gives "(start_time
        // BETWEEN 1000 AND 2000)", which includes both ends.
        String whereCondition = recordsFilter + "(start_time" +
                " BETWEEN " + MoodUtils.getPeriodStart(recordsMode, pageIndex, getActivity()).getTimeInMillis() +
                " AND " + MoodUtils.getPeriodEnd(recordsMode, pageIndex, getActivity()).getTimeInMillis() + ")";

        // Done in onStart, so the average is worked out again each time the fragment starts.
        showAverageMood(whereCondition);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The object from requireActivity() must implement RecordsListener, or a ClassCastException is
            // thrown.
            recordsListener = (RecordsListener) requireActivity();
        } catch (ClassCastException e) {
            // Rethrown with the activity's toString in the message so the failing host can be
            // identified.
            throw new ClassCastException(requireActivity().toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
}
