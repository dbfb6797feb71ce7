/*
 * Shows a list of mood records for one time window, read from TagListProvider through a
 * CursorLoader, with an optional filter, a sort order taken from preferences and an average-mood
 * line above the list. newInstance stores the period, nav section, page index and filter as
 * arguments. onCreate reads them and builds a SimpleCursorAdapter whose RecordsViewBinder formats
 * each cell. onActivityCreated starts the loader, and onCreateLoader builds the selection and sort
 * and refreshes the average. onLoadFinished then hands the cursor to the adapter. Tapping a row
 * expands or collapses its tag and medication lines, and new-log, update and delete actions are
 * passed to the host activity through OnRecordActionListener.
 */
package lorlelix.andrew.moodlog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * One object serves as the loader callbacks for its own cursor, the long-click hook and the
 * floating button's click listener.
 */
public class RecordsFragment2 extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemLongClickListener, View.OnClickListener {

    /**
     * Mood colors indexed by the value from MoodUtils.toColorIndexReversed; filled lazily by
     * getSeverityColor and cleared in onCreate so each new instance reloads them.
     */
    private int[] severityColors = null;

    /**
     * Bundle keys shared by newInstance and onCreate; KEY_RECORDS_FILTER is also reused as the key
     * in the loader's argument bundle.
     */
    private static final String KEY_RECORDS_MODE = "recordsMode";
    private static final String KEY_NAV_SECTION = "navSection";
    private static final String KEY_PAGE_INDEX = "pageIndex";
    /**
     * Page code sent to onHomeAction by both the action_add menu item and the floating button.
     */
    private static final int ACTION_NEW_LOG = 1;
    /**
     * Item ids and group id for the row context menu; onContextItemSelected only acts on items
     * whose group is MENU_GROUP.
     */
    private static final int MENU_DELETE = 122;
    private static final int MENU_UPDATE = 123;
    private static final int MENU_GROUP = 908;
    private static final String KEY_RECORDS_FILTER = "recordsFilter";

    /**
     * Host activity, cast in onAttach and cleared in onDetach; every call on it is null-checked,
     * so actions do nothing once the fragment is detached.
     */
    private OnRecordActionListener listener;
    private FirebaseAnalytics analytics;
    /**
     * One of the MoodUtils.PERIOD_ constants; together with pageIndex it is passed to
     * getPeriodStart and getPeriodEnd to pick the date window.
     */
    private int recordsMode;
    private int navSection;
    private int pageIndex;

    private SimpleCursorAdapter adapter;
    private AdapterView list;

    /**
     * Read once in onCreate; the binder uses it to turn a stored severity into a color index.
     */
    private int severityScale;
    /**
     * SQL fragment prepended to the period selection; it starts empty but becomes null when the
     * arguments carry no filter string.
     */
    private String recordsFilter = "";
    /**
     * Static, so all instances share the last bounds written by onCreateLoader.
     */
    private static long rangeStart;
    private static long rangeEnd = 9223372017126000L;
    private LinearLayout averageMoodLayout;
    private TextView averageMoodText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for this fragment to receive options-menu callbacks such as action_add in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        MoodUtils.log("GGG", "records list onCreate");

        analytics = FirebaseAnalytics.getInstance(requireContext());

        // from arguments
        if(getArguments()!= null) {
            // getInt yields 0 for an absent key, while getString yields null, and onCreateLoader
            // treats null as no filter.
            recordsMode = getArguments().getInt(KEY_RECORDS_MODE);
            navSection = getArguments().getInt(KEY_NAV_SECTION);
            pageIndex = getArguments().getInt(KEY_PAGE_INDEX);
            recordsFilter = getArguments().getString(KEY_RECORDS_FILTER);
        }

        // Drops any cached colors so the next getSeverityColor call reloads them for the current
        // activity.
        severityColors = null;
        severityScale = AppPreferences.getMoodScale(requireContext());

        // Column names pair by position with view ids, but the binder receives each column's index
        // in the cursor, not its position in this array.
        String[] from = new String[]{"start_time", "severity",
                "notes", "relief"};
        int[] to = new int[]{
                R.id.textView_list_start,
                R.id.textView_list_severity,
                R.id.textView_list_notes,
                R.id.textView_list_relief};
        // Starts with no cursor; onLoadFinished supplies one. The observer flag makes the adapter
        // watch its cursor for content changes.
        adapter = new SimpleCursorAdapter(requireActivity().getApplicationContext(),
                R.layout.records_item,
                null,
                from,
                to,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        // The binder returns true for every column, so SimpleCursorAdapter never applies its
        // default text binding.
        adapter.setViewBinder(new RecordsViewBinder());

        setListAdapter(adapter);
    }

    // SETUP VIEW
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_records, container, false);
        ((MainActivity) requireActivity()).setPageTitle(navSection + 1);

        // These views must be found here, before showAverageMood writes to them from
        // onCreateLoader, which initLoader triggers later in onActivityCreated.
        setupAverageMoodView(rootView);

        // new log action
        FloatingActionButton fab = rootView.findViewById(R.id.fab_new_log);
        // A tap on the button goes to onClick below.
        fab.setOnClickListener(this);

        return rootView;
    }

    private void setupAverageMoodView(View rootView) {
        averageMoodLayout = rootView.findViewById(R.id.layout_averageMood);
        averageMoodText = rootView.findViewById(R.id.textView_averageMood);
    }

    @Override
    public void setEmptyText(CharSequence text) {
        View emptyView = list.getEmptyView();

        if (text instanceof TextView) {
            ((TextView)emptyView).setText(text);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lets a long press open the update/delete menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // onItemLongClick returns false, so the long press is not consumed and the context menu
        // still appears.
        getListView().setOnItemLongClickListener(this);
    }

    /**
     * Collapses a row by hiding its tag and medication lines; it is called on every severity bind
     * and on a second tap in onListItemClick, and does nothing for a null view.
     */
    private void hideOptionalFields(View v) {
        if (v != null) {
            v.findViewById(R.id.textView_list_tags).setVisibility(View.GONE);
            v.findViewById(R.id.textView_list_medication).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Example: newInstance(MoodUtils.PERIOD_WEEK, 2, 0, null) stores recordsMode PERIOD_WEEK,
     * navSection 2, pageIndex 0 and a null filter, which onCreate reads back.
     */
    public static RecordsFragment2 newInstance(int period, int navSection, int pageIndex, String filter) {
        MoodUtils.log("GGG", "new records list instance");
        RecordsFragment2 f = new RecordsFragment2();
        Bundle args = new Bundle();
        args.putInt(KEY_RECORDS_MODE, period);
        args.putInt(KEY_NAV_SECTION, navSection);
        args.putInt(KEY_PAGE_INDEX, pageIndex);
        args.putString(KEY_RECORDS_FILTER, filter);
        f.setArguments(args);
        return f;
    }

    // MENU
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // This path and onClick log different event names for the same new-log action.
            AnalyticsLogger.logEvent(requireContext(), analytics, "log_management",
                    "new_log_from_list");
            if (listener != null) {
                listener.onHomeAction(ACTION_NEW_LOG);
            }
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The order values 5 and 10 place Update above Delete.
        menu.add(MENU_GROUP, MENU_UPDATE, 5, R.string.menu_update);
        menu.add(MENU_GROUP, MENU_DELETE, 10, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(@NonNull final MenuItem item) {
        Log.i("GGG", "records frag context: " + item.getGroupId());
        // Context-item callbacks can reach other fragments in the same activity, so the group id
        // decides whether this fragment handles the item.
        if(item.getGroupId() == MENU_GROUP) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // CursorAdapter reports the cursor's _id column as the item id, so this is the
            // record's row id.
            final long logId = info.id;

            switch (item.getItemId()) {
                case MENU_DELETE:
                    // Delete runs only after the user confirms in this dialog; Cancel closes it
                    // without any action.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
                    alertDialog.setMessage(requireActivity().getResources().getString(R.string.delete_record_msg));

                    alertDialog.setPositiveButton(requireActivity().getResources().getString(R.string.menu_delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The row id, as a plain string, is passed to the provider as the
                            // selection.
                            String selection = "" + logId;

                            AnalyticsLogger.logEvent(requireContext(), analytics, "log_management", "delete_log");
                            // The toast shows only when the provider reports at least one deleted
                            // row.
                            if (requireActivity().getContentResolver().delete(TagListProvider.mainTableUri, selection, null) > 0) {
                                Toast.makeText(requireActivity(), requireActivity().getResources().getString(R.string.delete_successful), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    alertDialog.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel. do nothing.
                        }
                    });

                    alertDialog.show();
                    return true;

                case MENU_UPDATE:
                    AnalyticsLogger.logEvent(requireContext(), analytics, "log_management", "update_log");
                    if (listener != null) {
                        // The host receives the row id and opens the record.
                        listener.onRecordUpdate(info.id);
                    }
                    return true;
                default:
                    // Items in MENU_GROUP with unknown ids go to the default handling.
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The filter travels to onCreateLoader in this bundle. initLoader reuses an existing
        // loader with id 1 instead of calling onCreateLoader again, so the bundle only matters the
        // first time.
        Bundle loaderArgs = new Bundle();
        loaderArgs.putString(KEY_RECORDS_FILTER, recordsFilter);
        MoodUtils.log("FTEST", "records_filter: " + recordsFilter);

        getLoaderManager().initLoader(1, loaderArgs, this);
    }


    // LOADER
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor's lifetime; swapCursor hands back the old cursor without
        // closing it.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // data is the bundle built in onActivityCreated, which always puts this key, though its
        // value may be null.
        String cursorFilter = data.getString(KEY_RECORDS_FILTER);
        MoodUtils.log("FTEST", "cursorFilter: " + cursorFilter);

        // The order here fixes the column indexes that RecordsViewBinder switches on: _id 0,
        // start_time 1, duration 2, severity 3, notes 4, relief 5.
        String[] projections = new String[]{"_id", "start_time", "duration",
                "severity", "notes", "relief" };

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        String sortPreference = requireActivity().getString(R.string.pref_key_sorting_preference);
        // The sort choice is stored as an int; a missing value gives 0, which is start_time ASC.
        int sortOrdinal = prefs.getInt(sortPreference, 0);

        String sortOrder = getSortOrder(sortOrdinal);

        // filter by period
        String selection;
        // The widest bounds are kept, and the selection matches every row whose _id is non-null
        // and not empty.
        if(recordsMode == MoodUtils.PERIOD_FOREVER) {
            rangeStart = 0;
            rangeEnd = 9223372017126000L;
            selection = "((_id NOTNULL) AND (_id != '' ))";
        }
        else if (recordsMode == MoodUtils.PERIOD_YEAR) {
            // Both bounds are exclusive. With rangeStart 1000 and rangeEnd 2000 the selection is
            // ((start_time > 1000) AND (start_time < 2000 )), so a record at exactly 1000 is left
            // out.
            rangeStart = MoodUtils.getPeriodStart(recordsMode, pageIndex, requireActivity()).getTimeInMillis();
            rangeEnd = MoodUtils.getPeriodEnd(recordsMode, pageIndex, requireActivity()).getTimeInMillis();
            selection = "((start_time > " + rangeStart + ")" +
                    " AND (start_time < " + rangeEnd  + " ))";
        }
        else if (recordsMode == MoodUtils.PERIOD_MONTH) {
            rangeStart = MoodUtils.getPeriodStart(recordsMode, pageIndex, requireActivity()).getTimeInMillis();
            rangeEnd = MoodUtils.getPeriodEnd(recordsMode, pageIndex, requireActivity()).getTimeInMillis();
            selection = "((start_time > " + rangeStart + ")" +
                    " AND (start_time < " + rangeEnd  + " ))";
        }
        else if (recordsMode == MoodUtils.PERIOD_WEEK) {
            rangeStart = MoodUtils.getPeriodStart(recordsMode, pageIndex, requireActivity()).getTimeInMillis();
            rangeEnd = MoodUtils.getPeriodEnd(recordsMode, pageIndex, requireActivity()).getTimeInMillis();
            selection = "((start_time > " + rangeStart + ")" +
                    " AND (start_time < " + rangeEnd  + " ))";

        }
        else {
            // Any other mode lists all rows and leaves the static bounds unchanged.
            selection = "((_id NOTNULL) AND (_id != '' ))";
        }

        // filter by tag/medication
        Uri mainTableUri = TagListProvider.mainTableUri;
        // The filter is joined directly in front of the period clause, so it must end with its own
        // operator. For example, a filter ending in "AND " yields "... AND ((start_time > ...".
        if(cursorFilter != null) {
            selection = cursorFilter + selection;
        }

        MoodUtils.log("FTEST", "selection: " + selection);

        // show filtered average mood
        showAverageMood(selection);

        // The query runs on the loader's background thread, and its result arrives in
        // onLoadFinished.
        return new CursorLoader(requireActivity(), mainTableUri, projections, selection, null, sortOrder);
    }


    // LISTENER

    @Override
    public void onClick(View v) {
        AnalyticsLogger.logEvent(requireContext(), analytics, "log_management", "new_log_from_records_screen");
        // Same new-log request as the action_add menu item.
        if (listener != null) {
            listener.onHomeAction(ACTION_NEW_LOG);
        }
    }

    /**
     * Builds an id-to-label map from the type table (column 0 id, column 1 label), then reads this
     * record's rows in the log table, where column 2 holds the type id. For example, ids 3 and 5
     * mapped to Work and Sleep give "Work, Sleep".
     */
    static String getTagNames(String tagTable, String typeTable, MoodLogDatabase database, long mainRecordId) {
        Cursor typesCursor = database.queryAllLabels(typeTable);
        Map<Integer, String> tagMap = new HashMap<>();
        while(typesCursor.moveToNext()) {
            tagMap.put(typesCursor.getInt(0), typesCursor.getString(1));
        }
        typesCursor.close();

        Cursor c = database.queryRecordsByLogId(tagTable, mainRecordId);
        String tags = "";
        while(c.moveToNext()) {

            // A separator goes before every row after the first one that added text.
            if(!tags.equals("")) {
                tags += ", ";
            }

            if(tagMap.get(c.getInt(2)) != null) {
                tags += tagMap.get(c.getInt(2));
            }
        }
        c.close();

        // Returns null rather than an empty string, so callers can skip showing the line.
        tags = tags.equals("") ? null : tags;
        return tags;
    }

    /**
     * Works like getTagNames but appends column 3 of each log row in parentheses, so id 7 mapped
     * to Aspirin with 2 in column 3 gives "Aspirin (2)".
     */
    static String getMedicationNames(String medLogTable, String medTypeTable, MoodLogDatabase database, long mainRecordId) {

        Cursor typesCursor = database.queryAllLabels(medTypeTable);
        Map<Integer, String> tagMap = new HashMap<>();
        while(typesCursor.moveToNext()) {
            tagMap.put(typesCursor.getInt(0), typesCursor.getString(1));
        }
        typesCursor.close();

        Cursor c = database.queryRecordsByLogId(medLogTable, mainRecordId);
        String medication = "";
        while(c.moveToNext()) {

            if(!medication.equals("")) {
                medication += ", ";
            }

            if(tagMap.get(c.getInt(2)) != null) {
                medication += tagMap.get(c.getInt(2)) + " (" + c.getInt(3) + ")";
            }
        }
        c.close();

        medication = medication.equals("") ? null : medication;
        return medication;
    }

    /**
     * Loads the color array on first use; chosenIndex has to fall within that array.
     */
    private int getSeverityColor(int chosenIndex) {
        if(severityColors == null) {
            severityColors = MoodUtils.getMoodColors(requireActivity());
        }

        return severityColors[chosenIndex];
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // Returning false leaves the long press to the context menu.
        return false;
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {

        // Expands the row only when both optional lines are hidden; otherwise the tap collapses
        // them. A record with no tags or medication keeps both hidden, so every tap on it runs the
        // queries again.
        if(v.findViewById(R.id.textView_list_tags).getVisibility() == View.GONE &&
           v.findViewById(R.id.textView_list_medication).getVisibility() == View.GONE) {
            AnalyticsLogger.logEvent(requireContext(), analytics, "log_management", "log_details");

            // Each expansion opens its own database helper and closes it at the end of this
            // branch.
            MoodLogDatabase dbHelper = new MoodLogDatabase(requireActivity());
            dbHelper.open();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
            Cursor cursorMain = dbHelper.queryMainLogById(id);

            // time
            long startTime = 0;
            // If the query returns no cursor, startTime stays 0 and the epoch time is shown.
            if(cursorMain != null) {
                cursorMain.moveToFirst();
                // Column 1 of the main-log row is read as the start time in milliseconds.
                startTime = cursorMain.getLong(1);
                cursorMain.close();
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime);

            TextView time = v.findViewById(R.id.textView_list_time);
            time.setVisibility(View.VISIBLE);
            // Uses MoodUtils.getTimeFormat, which is a different format from the getDateFormat the
            // binder uses for the list text.
            time.setText(MoodUtils.getTimeFormat(requireActivity()).format(calendar.getTime()));

            // tags
            String prefKeyTags = requireActivity().getString(R.string.pref_key_track_tag);
            // Tag tracking defaults to on, medication uses a resource default, and relief in the
            // binder defaults to off.
            boolean isTrackingTags = prefs.getBoolean(prefKeyTags, true);

            if(isTrackingTags) {
                String tagStr = getTagNames(MoodLogDatabase.tagLogsTable, MoodLogDatabase.tagTypesTable, dbHelper, id);

                // With no matching tags the line stays hidden.
                if(tagStr != null) {
                    TextView tagsView = v.findViewById(R.id.textView_list_tags);
                    tagsView.setVisibility(View.VISIBLE);
                    tagsView.setText(requireActivity().getString(R.string.tag) + ": " + tagStr);
                }
            }

            // medication
            String prefKeyMeds = requireActivity().getString(R.string.pref_key_track_medication);
            boolean isTrackingMedication = prefs.getBoolean(prefKeyMeds, requireActivity().getResources().getBoolean(R.bool.default_track_medication));

            if(isTrackingMedication) {
                String medicationStr = getMedicationNames(MoodLogDatabase.medicationLogsTable, MoodLogDatabase.medicationTypesTable, dbHelper, id);

                if(medicationStr != null) {
                    TextView medicationView = v.findViewById(R.id.textView_list_medication);
                    medicationView.setVisibility(View.VISIBLE);
                    medicationView.setText(requireActivity().getString(R.string.medications) + ": " + medicationStr);
                }
            }

            // Closed after both lookups, which share this helper.
            dbHelper.close();
        }
        else {
            // The time line set above is not among the views hidden here.
            hideOptionalFields(v);
        }
    }


    /**
     * Ordinals 0 to 3 map to the four orders; any other value keeps start_time ASC.
     */
    private String getSortOrder(int sortOrdinal) {
        String sortOrder = "start_time ASC";
        switch(sortOrdinal) {
            // ascending date
            case 0: sortOrder = "start_time ASC"; break;

            // descending date
            case 1: sortOrder = "start_time DESC"; break;

            // ascending severity
            case 2: sortOrder = "severity ASC"; break;

            // descending severity
            case 3: sortOrder = "severity DESC"; break;
        }

        return sortOrder;
    }

    /**
     * Returns an empty string for any value that is not one of the four period constants.
     */
    static String getPeriodLabel(int selection) {
        String label = "";
        switch (selection) {
            case MoodUtils.PERIOD_FOREVER: label = "All"; break;
            case MoodUtils.PERIOD_YEAR: label = "Year"; break;
            case MoodUtils.PERIOD_MONTH: label = "Month"; break;
            case MoodUtils.PERIOD_WEEK: label = "Week"; break;
        }
        return label;
    }

    /**
     * Implemented by the host activity; onAttach requires it.
     */
    public interface OnRecordActionListener {

        /** Go to a page
         *
         * @param page page to navigate to. ACTION_ constants
         */
        void onHomeAction(int page);

        /** Open the record editor to view/edit a record
         *
         * @param recordId id of the record
         */
        void onRecordUpdate(long recordId);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // naming the activity.
            listener = (OnRecordActionListener) requireActivity();
        }
        catch (ClassCastException e) {
            throw new ClassCastException(requireActivity().toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Receives the cursor index of each column named in the adapter's from array and fills the
     * matching view itself.
     */
    public class RecordsViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            int color;
            String dateStr;
            Calendar cal;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());

            // Cases follow the projection order set in onCreateLoader.
            switch(columnIndex) {
                case 1: // start time
                    // start_time is read as text and parsed to a long, so a non-numeric value
                    // would throw NumberFormatException.
                    dateStr = cursor.getString(cursor.getColumnIndex("start_time"));
                    cal = Calendar.getInstance();
                    cal.setTimeInMillis(Long.parseLong(dateStr));

                    DateFormat dtf = MoodUtils.getDateFormat(requireActivity());
                    dateStr = dtf.format(cal.getTime());
                    ((TextView) view).setText(dateStr);
                    return true;

                case 2: // duration
                    ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("duration")) + "h");
                    return true;

                case 3: // severity
                    // color
                    int chosenIndex = MoodUtils.toColorIndexReversed(cursor.getInt(cursor.getColumnIndex("severity")), severityScale);
                    ((TextView) view).setText(String.valueOf(chosenIndex));

                    // The circle shows the color index, not the raw stored severity.
                    color = getSeverityColor(chosenIndex);

                    // mutate gives this drawable its own state, so setting the color does not
                    // recolor every other row that uses small_circle.
                    GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.small_circle);
                    if(drawable != null) {
                        drawable.mutate();
                        drawable.setColor(color);
                    }
                    // Looks two levels above the bound view to reach the row root, so this depends
                    // on how records_item nests its views.
                    View sevView = ((View) view.getParent().getParent()).findViewById(R.id.textView_list_severity);
                    setBackgroundCompat(sevView, drawable, color);

                    // hide optional 'tags' and 'medication' fields
                    View otherView = (View) view.getParent().getParent();
                    // Rebinding a row collapses its optional lines, so a reused row view never
                    // keeps another record's expanded details.
                    hideOptionalFields(otherView);

                    return true;

                case 4: // notes
                    ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("notes")));
                    return true;

                case 5: // relief
                    View reliefView;
                    // Relief tracking defaults to off, and the relief view is hidden when it is
                    // off.
                    boolean isTrackingRelief = prefs.getBoolean(requireActivity().getString(R.string.pref_key_track_relief), false);
                    if(isTrackingRelief) {
                        ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("relief")));

                        TypedArray typedArray = getResources().obtainTypedArray(R.array.relief_color_array);
                        // The stored relief value is used directly as an index into
                        // relief_color_array, with 0 as the fallback color.
                        int reliefInt = cursor.getInt(cursor.getColumnIndex("relief"));
                        color = typedArray.getColor(reliefInt, 0);
                        typedArray.recycle();

                        GradientDrawable reliefDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.small_circle);
                        if(reliefDrawable != null) {
                            reliefDrawable.mutate();
                            reliefDrawable.setColor(color);
                        }
                        reliefView = ((View) view.getParent().getParent()).findViewById(R.id.textView_list_relief);
                        setBackgroundCompat(reliefView, reliefDrawable, color);
                    }
                    else {
                        reliefView = ((View) view.getParent().getParent()).findViewById(R.id.textView_list_relief);
                        reliefView.setVisibility(View.GONE);
                    }

                    return true;
            }

            // Any other column index is marked as handled without changing its view.
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBackgroundCompat(View view, GradientDrawable drawable, int defaultColor) {
        // setBackground needs API 16; older versions get the plain color instead of the circle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundColor(defaultColor);
        }
    }

    private void showAverageMood(String filter) {
        // filtered average mood
        MoodUtils.log("AVGZ", "show average mood");
        // When the preference is off, the whole average row is hidden.
        boolean isTrackingAverageSeverity = AppPreferences.isShowAverageMood(requireContext());
        if(isTrackingAverageSeverity) {

            // The helper is opened and closed within this call.
            MoodLogDatabase dbHelper = new MoodLogDatabase(getActivity());

            dbHelper.open();


            String avgSeverityString = requireContext().getString(R.string.average_severity_colon);
            // Uses the same selection as the loader, so the average covers exactly the records
            // listed, computed on the current mood scale.
            avgSeverityString += " " + dbHelper.formatAverageSeverity(filter, AppPreferences.getMoodScale(requireContext()));
            dbHelper.close();

            averageMoodText.setText(avgSeverityString);
            averageMoodLayout.setVisibility(View.VISIBLE);
        } else {
            averageMoodLayout.setVisibility(View.GONE);
        }
    }
}
