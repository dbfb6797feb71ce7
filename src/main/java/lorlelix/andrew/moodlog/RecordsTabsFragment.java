/*
 * Shows mood records as a swipeable pager in which each page covers one period. The period type is
 * chosen with the toolbar spinner, and each page is offset from the current period and drawn as a
 * list, graph or calendar, as chosen from the options menu. The period (recordsMode) and the view
 * (viewMode) are both stored in the default preferences and read back in onCreateView. Every
 * change of period, view, filter or average display rebuilds the pager through refreshRecords, and
 * the inner adapter reads these fields live, passing each page its period, its offset from
 * CENTER_PAGE and the filter text. onCreateView must assign pager and spinnerNav before
 * refreshRecords runs, because refreshRecords and the adapter use both.
 */
package lorlelix.andrew.moodlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class RecordsTabsFragment extends Fragment implements
        AdapterView.OnItemSelectedListener {

    /**
     * Bundle keys for the arguments set in newInstance; onCreate reads the int stored under
     * argKeyParam1 into recordsMode.
     */
    private static final String argKeyParam1 = "param1";
    private static final String argKeyParam2 = "param2";

    /**
     * The host activity, cast in onAttach and set to null in onDetach, which is why every use
     * checks for null first.
     */
    private RecordsTabsListener listener;

    /**
     * These are static, so every instance of this fragment shares them. onCreateView assigns the
     * pager, refreshRecords replaces the adapter, and the export reads the pager's current page.
     */
    private static ViewPager pager;
    private static RecordsPagerAdapter pagerAdapter;

    private Spinner spinnerNav;

    /**
     * Tag filter set through setFilter; null means no filter and selects the plain filter icon in
     * the menu, while any other value selects the highlighted icon.
     */
    private ArrayList<ArrayList<Integer>> filter = null;

    private FirebaseAnalytics analytics;

    /**
     * View modes kept in viewMode and in the preferences; calendarMode alone is visible outside
     * this class.
     */
    private static final int listMode = 0;
    private static final int graphMode = 1;
    static final int calendarMode = 2;

    int viewMode = 0;

    /**
     * Filter text that the database builds from filter; it is handed to every page and to the CSV
     * export.
     */
    private String filterText = null;

    /**
     * Number of pages in the pager; the pager starts at the center page.
     */
    private static final int PAGE_COUNT = 1000;
    /**
     * A page's period offset is pos - CENTER_PAGE, so page 500 is the current period, 499 the one
     * before and 501 the one after. Across the 1000 pages this gives offsets from -500 to 499.
     */
    private static final int CENTER_PAGE = 500;
    /**
     * Holds both the spinner position and a MoodUtils period constant, because onItemSelected
     * stores the position directly; for example, position 2 is PERIOD_MONTH.
     */
    private int recordsMode = 0;

    public RecordsTabsFragment() {
    }

    /**
     * Runs from onStart, so the rating check happens each time the fragment becomes visible.
     */
    private void showRatingIfDue() {
        if (RatingManager.shouldShowRating(requireActivity())) {
            RatingManager.showAppRatingPrompt(requireActivity());
        }

    }

    public interface RecordsTabsListener {
        void onHomeAction(int homeAction);
        void onUpgradeRequested();
    }

    public static RecordsTabsFragment newInstance(int param1, String param2) {
        RecordsTabsFragment fragment = new RecordsTabsFragment();
        Bundle args = new Bundle();
        args.putInt(argKeyParam1, param1);
        args.putString(argKeyParam2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fresh adapter on each call, so no page fragment from the previous period, view or
     * filter is kept. It then fades the pager in and returns it to the current period.
     */
    void refreshRecords() {

        MoodUtils.log("FRAGZ","updateRecordsFragment");
        pagerAdapter = new RecordsPagerAdapter(getChildFragmentManager());
        final Animation animationFadeIn = AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_in);
        pager.startAnimation(animationFadeIn);

        pager.setAdapter(pagerAdapter);

        pagerAdapter.addScrollOffset(1);
        pagerAdapter.notifyDataSetChanged();
        // In PERIOD_FOREVER the adapter has only one page, and ViewPager clamps CENTER_PAGE to the
        // last index, 0.
        pager.setCurrentItem(CENTER_PAGE, true);

        // Matches the visibility that getItem sets for each page; an unknown viewMode leaves the
        // spinner as it was.
        switch (viewMode) {
            case listMode:
                spinnerNav.setVisibility(View.VISIBLE);
                break;
            case graphMode:
                spinnerNav.setVisibility(View.VISIBLE);
                break;
            case calendarMode:
                spinnerNav.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Holds no sort state of its own; it only rebuilds every page through refreshRecords.
     */
    void updateSorting() {
        MoodUtils.log("FRAGZ","updateSorting");
        refreshRecords();
    }

    /**
     * setHasOptionsMenu is needed for onCreateOptionsMenu and onOptionsItemSelected to be called
     * for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        analytics = FirebaseAnalytics.getInstance(requireContext());

        if (getArguments() != null) {
            recordsMode = getArguments().getInt(argKeyParam1);
         }
    }

    /**
     * Rebuilt each time invalidateOptionsMenu is called, so the icons follow the current viewMode
     * and filter.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        inflater.inflate(R.menu.add_icon_menu, menu);

        // Each view mode offers switches to the two other modes. Sorting is offered only in
        // listMode.
        switch (viewMode) {
            case listMode:
                inflater.inflate(R.menu.graph, menu);
                inflater.inflate(R.menu.calendar, menu);
                inflater.inflate(R.menu.sort_menu_item, menu);
                break;
            case graphMode:
                inflater.inflate(R.menu.list_icon, menu);
                inflater.inflate(R.menu.calendar, menu);
                break;
            case calendarMode:
                inflater.inflate(R.menu.graph, menu);
                inflater.inflate(R.menu.list_icon, menu);
                break;
        }

        inflater.inflate(R.menu.show_average, menu);

        // The show-average item comes from an inflated resource, so it is found by its id. Its
        // check mark mirrors the stored preference, which onOptionsItemSelected flips.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_showAverage) {
                menu.getItem(i).setChecked(AppPreferences.isShowAverageMood(requireContext()));
            }
        }

        if (filter == null) {
            inflater.inflate(R.menu.menu_filter, menu);
        } else {
            inflater.inflate(R.menu.menu_filter_selected, menu);
        }

        // Group 0, item id 0, order 60; onOptionsItemSelected recognises the export action by the
        // id 0.
        menu.add(0, 0, 60, R.string.export_spreadsheet);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // The stored values replace recordsMode from the arguments, which the earlier callback
        // read. Both values fall back to 0 (all records, list) when unset.
        recordsMode = prefs.getInt(requireActivity().getString(R.string.pref_key_last_records_mode),MoodUtils.PERIOD_FOREVER);
        viewMode = prefs.getInt(requireActivity().getString(R.string.pref_key_records_view_mode),listMode);

        View rootView = inflater.inflate(R.layout.fragment_records_tabs, container, false);

        pager = rootView.findViewById(R.id.pager);

        // The spinner is looked up in the activity rather than in rootView, so it must already
        // exist in the activity's layout when this runs.
        spinnerNav = requireActivity().findViewById(R.id.spinner_nav);

        ArrayAdapter<CharSequence> spinnerNavAdapter = ArrayAdapter.createFromResource(requireActivity(),
                R.array.date_range_spinner,
                R.layout.toolbar_spinner_selected);
        spinnerNavAdapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown);
        spinnerNav.setAdapter(spinnerNavAdapter);
        spinnerNav.setOnItemSelectedListener(this);
        // Restores the saved period in the spinner. A change of selection is reported through
        // onItemSelected, which stores the period again and rebuilds the pages.
        spinnerNav.setSelection(recordsMode);

        MoodUtils.log("FRAGZ","RecordsTabsFrag onCreate");

        // Must come after pager and spinnerNav are set, because refreshRecords uses both.
        refreshRecords();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Each mode switch stores the new viewMode, rebuilds the pages and invalidates the menu, so
     * onCreateOptionsMenu offers the other two modes. Add and export return true; the other
     * handled items break out and reach super, as unknown ids do.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        SortingDialogFragment sortingDialog;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        MoodUtils.log("FRAGZ","RecordsTabs onOptionsItemSelected");

        switch (item.getItemId()) {
            case R.id.action_add:
                if (listener != null) {
                    listener.onHomeAction(HomeFragment.HomeActionListener.NEW_LOG);
                }
                return true;

            case R.id.action_graph:

                AnalyticsLogger.logEvent(requireContext(),analytics,
                        "navigation","graph");

                // The graph item selects graphMode, whose pages are RecordsGraphFragment.
                viewMode = graphMode;

                // The stored view mode is what onCreateView reads back the next time the view is
                // created.
                prefs.edit().putInt(requireActivity().getString(R.string.pref_key_records_view_mode),viewMode)
                        .apply();

                refreshRecords();

                requireActivity().invalidateOptionsMenu();

                break;

            case R.id.action_list_view:

                AnalyticsLogger.logEvent(requireContext(),analytics,
                        "navigation","list");

                viewMode = listMode;

                prefs.edit().putInt(requireActivity().getString(R.string.pref_key_records_view_mode),viewMode)
                        .apply();

                refreshRecords();

                requireActivity().invalidateOptionsMenu();

                break;

            case R.id.action_calendar_view:

                AnalyticsLogger.logEvent(requireContext(),analytics,
                        "navigation","calendar");

                // Set before the spinner moves, so any refresh triggered through onItemSelected
                // builds calendar pages.
                viewMode = calendarMode;

                // Moving the spinner to position PERIOD_MONTH (2) changes its selection, so
                // onItemSelected then sets recordsMode to 2, which the title code formats as "MMM
                // yyyy", so calendar pages cover months.
                spinnerNav.setSelection(MoodUtils.PERIOD_MONTH,true);

                prefs.edit().putInt(requireActivity().getString(R.string.pref_key_records_view_mode),viewMode)
                        .apply();

                refreshRecords();

                requireActivity().invalidateOptionsMenu();

                break;

            case R.id.action_filter:
                // The dialog receives the current filter, which may be null.
                RecordsFilterDialog dialog = RecordsFilterDialog.newInstance(filter);
                dialog.show(getParentFragmentManager(),"");

                break;

            case R.id.action_sort:
                // The dialog is given the stored sort choice, which is 0 when unset.
                sortingDialog = SortingDialogFragment.newInstance(
                        prefs.getInt(requireActivity().getString(R.string.pref_key_sorting_preference),0));
                sortingDialog.show(getParentFragmentManager(),"");
                break;

            case R.id.action_showAverage:

                // isChecked still holds the state from before the tap, so the new state is its
                // negation. A checked item logs the disable event, stores false and is unchecked
                // before the pages are rebuilt.
                if (!item.isChecked()) {
                    AnalyticsLogger.logEvent(requireContext(),analytics,
                            "navigation","show_mood_average_enable");
                } else {
                AnalyticsLogger.logEvent(requireContext(),analytics,
                        "navigation","show_mood_average_disable");
                }

                AppPreferences.setShowAverageMood(requireContext(),!item.isChecked());
                item.setChecked(!item.isChecked());
                refreshRecords();

                break;

            // export spreadsheet item added in onCreateOptionsMenu
            case 0:

                // Export needs an upgraded app and storage permission; without the permission, the
                // tap only shows the permission dialog and exports nothing.
                if (MainActivity.isUpgraded()) {

                    if (!StoragePermissions.hasStoragePermission(requireContext())) {
                        StoragePermissions.showPermissionDialog(requireActivity(),0);
                    } else {

                        AnalyticsLogger.logEvent(requireContext(),analytics,
                                "log_management","export_records_as_csv");

                        // The range is the period of the page now shown, computed with the same
                        // recordsMode and offset as that page's title. For example, in month mode
                        // on page 499, both calls get offset -1.
                        Calendar periodStart = MoodUtils.getPeriodStart(
                                recordsMode,pager.getCurrentItem() - CENTER_PAGE,requireActivity());
                        Calendar periodEnd = MoodUtils.getPeriodEnd(
                                recordsMode,pager.getCurrentItem() - CENTER_PAGE,requireActivity());

                        FileHelper.exportCsv(requireContext(),
                                periodStart.getTimeInMillis(),
                                periodEnd.getTimeInMillis(),
                                "start_time",filterText);
                    }
                } else {
                    // When the app is not upgraded, this offers an upgrade. The upgrade button
                    // forwards to the listener if one is attached, and cancel does nothing beyond
                    // closing the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

                    builder.setTitle(
                            requireActivity().getResources().getString(R.string.upgrade) + " " +
                                    requireActivity().getResources().getString(R.string.app_name) + "?");

                    builder.setMessage(requireActivity().getResources().getString(R.string.upgrade_prompt_msg));

                    builder.setPositiveButton(
                            requireActivity().getResources().getString(R.string.upgrade),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (listener != null) {
                                        listener.onUpgradeRequested();
                                    }
                                }
                            }
                    );

                    builder.setNegativeButton(
                            requireActivity().getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                    builder.show();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        MoodUtils.log("GGG","nav gone PAUSE");
        super.onPause();
    }

    /**
     * Shows the activity's spinner again, except in calendar view, where refreshRecords keeps it
     * hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (viewMode != calendarMode) {
            requireActivity().findViewById(R.id.spinner_nav).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        showRatingIfDue();
    }

    /**
     * Hides the shared toolbar spinner once the fragment is no longer visible; onResume brings it
     * back.
     */
    @Override
    public void onStop() {
        super.onStop();
        MoodUtils.log("GGG","nav gone STOP");
        requireActivity().findViewById(R.id.spinner_nav).setVisibility(View.GONE);
    }

    /**
     * The spinner position becomes recordsMode unchanged and is logged with its period label. It
     * is then stored for onCreateView, and the pages are rebuilt for the new period.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        MoodUtils.log("FRAGZ","RecordsTabs onItemSelected");

        recordsMode = position;

        AnalyticsLogger.logEvent(requireContext(),analytics,
                "navigation","records_mode_" + RecordsFragment2.getPeriodLabel(recordsMode));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        prefs.edit().putInt(requireActivity().getString(R.string.pref_key_last_records_mode),recordsMode).apply();

        refreshRecords();
    }

    /**
     * Fails fast with ClassCastException if the host activity does not implement
     * RecordsTabsListener.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            listener = (RecordsTabsListener) requireActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireActivity().toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * For a non-null filter, the database is opened only for the buildTagFilter call that turns it
     * into text; a null filter clears the text. Rebuilding the pages passes the new text to them,
     * and invalidating the menu swaps the filter icon.
     */
    void setFilter(ArrayList<ArrayList<Integer>> filter) {
        this.filter = filter;
        if (filter != null) {
            MoodLogDatabase database = new MoodLogDatabase(requireActivity());
            database.open();
            filterText = database.buildTagFilter(filter);
            database.close();
        } else {
            filterText = "";
        }

        MoodUtils.log("FRAGZ", "updated filter: " + filterText);

        refreshRecords();
        requireActivity().invalidateOptionsMenu();
    }

    /**
     * Inner rather than static, so every call reads recordsMode, viewMode and filterText from the
     * fragment as they stand at that moment.
     */
    private class RecordsPagerAdapter extends FragmentStatePagerAdapter {

        private long scrollOffset = 0;

        RecordsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * PERIOD_FOREVER has a single page; every other period gets all PAGE_COUNT pages.
         */
        @Override
        public int getCount() {
            if (recordsMode == MoodUtils.PERIOD_FOREVER) {
                return 1;
            } else {
                return PAGE_COUNT;
            }
        }

        /**
         * Titles depend on the period. For week, both ends are formatted as "EEE, MMM dd" and
         * joined by " - ", and year gives the start's year followed by the records string. An
         * unknown mode shows the page string and the offset, so pos 503 gives ": 3" after it.
         */
        @Override
        public CharSequence getPageTitle(int pos) {

            String pageTitle = null;

            Calendar periodStart = MoodUtils.getPeriodStart(
                    recordsMode, pos - CENTER_PAGE, requireActivity());
            Calendar periodEnd = MoodUtils.getPeriodEnd(
                    recordsMode, pos - CENTER_PAGE, requireActivity());

            SimpleDateFormat df;

            switch(recordsMode) {
                case MoodUtils.PERIOD_FOREVER:
                    pageTitle = requireActivity().getResources().getString(R.string.all_records);
                    break;
                case MoodUtils.PERIOD_YEAR:
                    pageTitle = periodStart.get(Calendar.YEAR) + " " +
                            requireActivity().getResources().getString(R.string.records);
                    break;
                case MoodUtils.PERIOD_MONTH:
                    df = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
                    pageTitle = df.format(periodStart.getTime());
                    break;
                case MoodUtils.PERIOD_WEEK:
                    df = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());
                    pageTitle = df.format(periodStart.getTime()) + " - " +
                            df.format(periodEnd.getTime());
                    break;
                default:
                    pageTitle = (requireActivity().getResources().getString(R.string.page) + ": " + (pos - CENTER_PAGE));
                    break;
            }

            return pageTitle;
        }

        /**
         * Chooses the page fragment type by viewMode and passes it recordsMode, 2, the page offset
         * and filterText. It also sets the spinner's visibility as refreshRecords does, and treats
         * an unknown mode as list.
         */
        @NonNull
        @Override
        public Fragment getItem(int pos) {

            MoodUtils.log("FRAGZ","sent filter: " + filterText);

            Fragment fragment = null;
            switch(viewMode) {
                case listMode:
                    spinnerNav.setVisibility(View.VISIBLE);
                    fragment = RecordsFragment2.newInstance(recordsMode, 2,pos - CENTER_PAGE, filterText);
                    break;
                case graphMode:
                    spinnerNav.setVisibility(View.VISIBLE);
                    fragment = RecordsGraphFragment.newInstance(recordsMode, 2,pos - CENTER_PAGE, filterText);
                    break;
                case calendarMode:
                    spinnerNav.setVisibility(View.GONE);
                    fragment = RecordsFragment.newInstance(recordsMode, 2,pos - CENTER_PAGE, filterText);
                    break;
                default:
                    spinnerNav.setVisibility(View.VISIBLE);
                    fragment = RecordsFragment2.newInstance(recordsMode, 2,pos - CENTER_PAGE, filterText);
                    break;
            }

            return fragment;
        }

        void addScrollOffset(int steps) {
            this.scrollOffset += (PAGE_COUNT + steps);
        }

        /* Disable the ViewPager from caching pages, force full refresh */
        @Override
        public int getItemPosition(@NonNull Object object) {
            // Because every page counts as changed, notifyDataSetChanged makes the pager recreate
            // its pages with the current field values.
            return POSITION_NONE;
        }
    }
}
