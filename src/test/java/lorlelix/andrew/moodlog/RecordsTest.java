/*
 * Robolectric tests of the records screen in its list and calendar view modes. Logs are seeded
 * straight into MoodLogDatabase with addLog or saved through the new-log screen. The tests then
 * drive the RecordsTabsFragment menu, the period spinner, the ViewPager pages, the sort and filter
 * dialogs and the row and day dialogs, and check both what the shown page draws and what the
 * database holds. List checks go through waitFor before asserting, since rows may not be there
 * right after idle(). Seeded times come from at(), which clears seconds and milliseconds, so
 * stored start times can be compared exactly.
 */
package lorlelix.andrew.moodlog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordsTest extends ScreenTest {

    @Before
    public void setUp() {
        // Every test begins here, so the activity field is ready before any helper runs.
        start();
    }

    private RecordsTabsFragment tabs() {
        return (RecordsTabsFragment) screen();
    }

    private void menu(int id) {
        // Hands the tabs fragment a bare RoboMenuItem with that id, as if the toolbar item were
        // tapped, then idles so the screen or dialog it changes is in place.
        tabs().onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private MoodLogDatabase database() {
        // Each call opens a new MoodLogDatabase on the activity.
        MoodLogDatabase db = new MoodLogDatabase(activity);
        db.open();
        return db;
    }

    /** Returns the id of the seeded tag or medication with that label. */
    private int labelId(String table, String label) {
        Cursor c = database().getReadableDatabase().query(table, new String[]{"_id"},
                "label = ?", new String[]{label}, null, null, null);
        // The assertion fails the test when no row has that label, instead of reading from an
        // empty cursor.
        assertTrue(c.moveToFirst());
        return c.getInt(0);
    }

    /** Inserts a log for set-up, with an optional tag and medication, and returns its id. */
    private long addLog(Calendar time, int mood, String notes, String tag, String medication) {
        ArrayList<Integer> tags = new ArrayList<>();
        if (tag != null) tags.add(labelId("tagTypes", tag));
        ArrayList<Integer[]> meds = new ArrayList<>();
        // Each medication is inserted as a pair of its id and an amount of 2.
        if (medication != null) meds.add(new Integer[]{labelId("medicationTypes", medication), 2});
        MoodLogDatabase db = database();
        assertTrue(db.insertLog(time.getTimeInMillis(), 0, mood, tags, meds, notes, 0));
        // The largest _id in mainLogs is taken as the id of the log just inserted.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT MAX(_id) FROM mainLogs", null);
        c.moveToFirst();
        return c.getLong(0);
    }

    private static Calendar at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the fields that set() leaves alone, such as seconds and milliseconds, so
        // equal arguments always give the same millisecond value; the update tests rely on this
        // when comparing start times exactly.
        c.clear();
        c.set(year, month, day, hour, 30);
        return c;
    }

    /** A time inside today, so that it falls in the current week, month and year. */
    private static Calendar todayAt(int hour) {
        Calendar now = Calendar.getInstance();
        return at(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), hour);
    }

    private static Calendar monthsAgo(int months) {
        Calendar c = todayAt(12);
        // Setting day 15 before stepping back keeps the result in the target month; from the 31st,
        // stepping back one month would clamp to the last day of a shorter month. Day 15 is also
        // the cell the calendar page test reads.
        c.set(Calendar.DAY_OF_MONTH, 15);
        c.add(Calendar.MONTH, -months);
        return c;
    }

    /** Returns the records page that the pager shows. */
    private Fragment shownPage() {
        // Several pages can be attached at once, so the page whose menu is visible is taken as the
        // shown one; null comes back when none is.
        for (Fragment page : tabs().getChildFragmentManager().getFragments()) {
            if (page.isMenuVisible()) {
                return page;
            }
        }
        return null;
    }

    /** Opens the records screen in the given view mode and returns the page it shows. */
    private Fragment openRecords(int viewModeItem) {
        select(2);
        menu(viewModeItem);
        return shownPage();
    }

    private RecordsFragment2 list() {
        return (RecordsFragment2) shownPage();
    }

    /** The notes of the rows the shown list page has, in list order. */
    private List<String> notesShown() {
        ListView listView = list().getListView();
        List<String> notes = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Each row is built from the adapter with no recycled view, so every row is read,
            // including rows not laid out on screen.
            View row = listView.getAdapter().getView(i, null, listView);
            notes.add(((TextView) row.findViewById(R.id.textView_list_notes)).getText().toString());
        }
        return notes;
    }

    /** Asserts the notes of the shown list rows, in list order, once the list has loaded. */
    private void assertShown(String message, List<String> expected) {
        // The wait gives the list time to load, and the assertion after it reports any mismatch
        // with the message.
        waitFor(() -> expected.equals(notesShown()));
        assertEquals(message, expected, notesShown());
    }

    private void assertShown(String... notes) {
        assertShown(null, Arrays.asList(notes));
    }

    /**
     * The tests pair position 1 with Calendar.YEAR and 2 with Calendar.MONTH; position 3 gives a
     * current page holding today's log and a previous page holding the log from seven days back.
     */
    private void choosePeriod(int position) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_nav);
        spinner.setSelection(position);
        idle();
    }

    private void showPageOffset(int offset) {
        ((ViewPager) tabs().requireView()).setCurrentItem(500 + offset);
        idle();
    }

    private Cursor logs() {
        // Reads every log, over the whole range from 0 to Long.MAX_VALUE, ordered by start_time;
        // column 1 is the start time, 3 the mood and 4 the notes.
        return database().queryMainLogsBetween(0, Long.MAX_VALUE, "start_time", null);
    }

    private int count(String sql) {
        Cursor c = database().getReadableDatabase().rawQuery(sql, null);
        c.moveToFirst();
        return c.getInt(0);
    }

    /** Long-presses a list row and chooses an item of its context menu: 0 update, 1 delete. */
    private void chooseFromRowMenu(int position, int item) {
        ListView listView = list().getListView();
        // getChildAt only returns rows that are laid out, so the wait comes first. Robolectric
        // then shows the row's context menu as an alert dialog, whose item is clicked.
        waitFor(() -> listView.getChildCount() > position);
        listView.showContextMenuForChild(listView.getChildAt(position));
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private RecordsFilterDialog openFilter() {
        menu(R.id.action_filter);
        // The filter dialog is found among the activity's fragments, not the tabs fragment's
        // children; null means it was not found.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecordsFilterDialog) return (RecordsFilterDialog) f;
        }
        return null;
    }

    private static CheckBox findCheckBox(View view, String label) {
        // Depth-first search of the view tree that returns the first check box whose text equals
        // the label, or null.
        if (view instanceof CheckBox && ((CheckBox) view).getText().toString().equals(label)) {
            return (CheckBox) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox found = findCheckBox(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the filter dialog, taps the check boxes of the labels and presses a button. */
    private void filter(int button, String... labels) {
        // Each tap toggles a box, and the dialog keeps its ticks between openings, so a label
        // passed again in a later call unticks it.
        RecordsFilterDialog dialog = openFilter();
        for (String label : labels) {
            findCheckBox(dialog.requireView(), label).performClick();
        }
        dialog.requireView().findViewById(button).performClick();
        idle();
    }

    /** Whether time lies in the period of the given Calendar field that is offset from now. */
    private static boolean inPeriod(Calendar time, int field, int offset) {
        Calendar now = Calendar.getInstance();
        // Counts whole periods between time and now: for YEAR only the year difference, otherwise
        // years times 12 plus the month difference. A December time checked in January of the next
        // year gives -1 * 12 + 11 - 0 = -1, the previous page.
        int years = time.get(Calendar.YEAR) - now.get(Calendar.YEAR);
        if (field == Calendar.YEAR) return years == offset;
        return years * 12 + time.get(Calendar.MONTH) - now.get(Calendar.MONTH) == offset;
    }

    private GridView calendarGrid() {
        // The calendar page draws its month as the grid in calendarView's first child.
        return (GridView) ((RecordsFragment) shownPage()).calendarView.getChildAt(0);
    }

    /** The grid position of a day of the shown month. */
    private static int positionOf(GridView grid, int day) {
        // Grid positions include the seven weekday headers but the adapter's items do not, so item
        // i - 7 belongs to position i; -1 means no cell holds that day.
        for (int i = 7; i < grid.getAdapter().getCount(); i++) {
            if (((DayEntries) grid.getAdapter().getItem(i - 7)).getDay() == day) return i;
        }
        return -1;
    }

    private static DayEntries dayEntries(GridView grid, int day) {
        return (DayEntries) grid.getAdapter().getItem(positionOf(grid, day) - 7);
    }

    /** The day number view of a day cell as the calendar draws it. */
    private static TextView dayView(GridView grid, int day) {
        // Child 0 of a day cell is the day number drawn on its mood circle; child 1 holds the log
        // count, which the mean-colour test reads.
        return (TextView) ((ViewGroup) grid.getAdapter().getView(positionOf(grid, day), null, grid)).getChildAt(0);
    }

    private int moodColour(int index) {
        return MoodUtils.getMoodColors(activity)[index];
    }

    private static int circleColour(TextView day) {
        // Reads the solid colour of the GradientDrawable behind the day number, to compare with
        // getMoodColors.
        return ((GradientDrawable) day.getBackground()).getColor().getDefaultColor();
    }

    /** Taps a day cell of the shown calendar and returns the day dialog. */
    private AlertDialog tapDay(int day) {
        GridView grid = calendarGrid();
        int position = positionOf(grid, day);
        // performItemClick passes the cell view and its position to the grid's click listener, as
        // a tap would.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The row of the day dialog that shows these notes. */
    private static View dialogRow(AlertDialog dialog, String notes) {
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.eventDialogLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.textView_dialog_notes);
            // Matches the notes line with its "Notes: " prefix; null is returned when no row shows
            // those notes.
            if (text != null && text.getText().toString().equals("Notes: " + notes)) return rows.getChildAt(i);
        }
        return null;
    }

    /** In the open tags or medications dialog, taps the view of the row with that label. */
    private void tapDialogRow(int viewId, String label) {
        ViewGroup rows = (ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tagsDialogLayout);
        // A viewId of 0 taps the row itself, which ticks a tag; any other id taps that view inside
        // the row, such as the increase button. Every row with the label is tapped, not only the
        // first.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.textView_rowLabel);
            if (text != null && text.getText().toString().equals(label)) {
                View row = rows.getChildAt(i);
                (viewId == 0 ? row : row.findViewById(viewId)).performClick();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // J4 records list

    @Test
    public void savedLogIsListedAndItsRowExpandsToTimeTagsAndMedications() {
        // The log is made through the new-log screen with Calm ticked, Vitamins raised once, mood
        // 6 and notes "tea". Its collapsed row shows the mood but hides the tags. One item click
        // expands it to time, tags and medications, and a second click collapses it again.
        click(R.id.fab_new_log);
        click(R.id.editText_tags);
        tapDialogRow(0, "Calm");
        confirm();
        click(R.id.editText_medications);
        tapDialogRow(R.id.imageButton_increaseTag, "Vitamins");
        confirm();
        saveLog(R.id.button_severity_circle6, "tea");

        openRecords(R.id.action_list_view);
        assertShown("tea");
        ListView listView = list().getListView();
        // getChildAt needs the row laid out, which can come after the notes have loaded through
        // the adapter.
        waitFor(() -> listView.getChildCount() == 1);
        View row = listView.getChildAt(0);
        assertEquals("6", ((TextView) row.findViewById(R.id.textView_list_severity)).getText().toString());
        TextView tags = (TextView) row.findViewById(R.id.textView_list_tags);
        TextView medications = (TextView) row.findViewById(R.id.textView_list_medication);
        assertEquals(View.GONE, tags.getVisibility());

        listView.performItemClick(row, 0, listView.getAdapter().getItemId(0));
        idle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.textView_list_time).getVisibility());
        assertEquals(View.VISIBLE, tags.getVisibility());
        assertEquals("Tag: Calm", tags.getText().toString());
        assertEquals(View.VISIBLE, medications.getVisibility());
        assertEquals("Medications: Vitamins (1)", medications.getText().toString());

        listView.performItemClick(row, 0, listView.getAdapter().getItemId(0));
        idle();
        assertEquals(View.GONE, tags.getVisibility());
        assertEquals(View.GONE, medications.getVisibility());
    }

    @Test
    public void periodSpinnerAndPagesListTheLogsOfEachPeriod() {
        // Four logs are placed a year, a month, a week and no time ago; before any period is
        // chosen, all four are listed, oldest first.
        Calendar lastWeek = todayAt(12);
        lastWeek.add(Calendar.DAY_OF_MONTH, -7);
        Calendar[] times = {monthsAgo(12), monthsAgo(1), lastWeek, todayAt(12)};
        String[] names = {"lastYear", "lastMonth", "lastWeek", "today"};
        for (int i = 0; i < times.length; i++) addLog(times[i], 5, names[i], null, null);

        openRecords(R.id.action_list_view);
        assertShown(names);

        int[][] periods = {{1, Calendar.YEAR}, {2, Calendar.MONTH}};
        for (int[] period : periods) {
            choosePeriod(period[0]);
            for (int offset = 0; offset >= -1; offset--) {
                showPageOffset(offset);
                List<String> expected = new ArrayList<>();
                for (int i = 0; i < times.length; i++) {
                    // Expected rows are worked out from the dates, because lastMonth and lastWeek
                    // fall in the current or the previous month or year depending on today; in
                    // January, lastMonth belongs to the previous year's page, and near the start
                    // of a month lastWeek falls in the month before.
                    if (inPeriod(times[i], period[1], offset)) expected.add(names[i]);
                }
                assertShown("period " + period[0] + " page " + offset, expected);
            }
        }
        choosePeriod(3);
        assertShown("today");
        showPageOffset(-1);
        assertShown("lastWeek");

        // the chosen period is kept when the records screen opens again
        select(2);
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinner_nav)).getSelectedItemPosition());
        assertShown("today");
    }

    @Test
    public void sortDialogStoresTheOrderAndReordersTheList() {
        // Moods 8, 2 and 5 on three days in a row give each sort order a distinct list: choice 0
        // sorts by time rising, 1 by time falling, 2 by mood rising (2, 5, 8) and 3 by mood
        // falling (8, 5, 2).
        Calendar day = todayAt(12);
        day.add(Calendar.DAY_OF_MONTH, -3);
        addLog(day, 8, "early", null, null);
        day.add(Calendar.DAY_OF_MONTH, 1);
        addLog(day, 2, "middle", null, null);
        day.add(Calendar.DAY_OF_MONTH, 1);
        addLog(day, 5, "late", null, null);
        openRecords(R.id.action_list_view);
        assertShown("early", "middle", "late");

        List<List<String>> orders = Arrays.asList(
                Arrays.asList("early", "middle", "late"),
                Arrays.asList("late", "middle", "early"),
                Arrays.asList("middle", "late", "early"),
                Arrays.asList("early", "late", "middle"));
        // The choices visit every order once and end back at 0. Each time the dialog opens, its
        // checked item must be the previous choice, starting from 0, and the new choice must be
        // stored under the sorting preference.
        int[] choices = {3, 1, 2, 0};
        int previous = 0;
        for (int choice : choices) {
            menu(R.id.action_sort);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(previous, dialog.getListView().getCheckedItemPosition());
            shadowOf(dialog).clickOnItem(choice);
            idle();
            assertEquals(choice, PreferenceManager.getDefaultSharedPreferences(activity)
                    .getInt(activity.getString(R.string.pref_key_sorting_preference), -1));
            assertShown(null, orders.get(choice));
            previous = choice;
        }
    }

    @Test
    public void filterDialogShowsOnlyLogsWithTheCheckedTagsOrMedications() {
        addLog(todayAt(8), 5, "happy", "Happy", null);
        addLog(todayAt(9), 5, "sad", "Sad", null);
        addLog(todayAt(10), 5, "pill", null, "Vitamins");
        addLog(todayAt(11), 5, "plain", null, null);
        openRecords(R.id.action_list_view);

        // Only Happy is ticked, so only the log tagged Happy remains.
        filter(R.id.button_dialog_filter, "Happy");
        assertShown("happy");

        // cancel keeps the filter as it was
        filter(R.id.button_dialog_cancel_filter_change, "Sad");
        assertShown("happy");
        RecordsFilterDialog dialog = openFilter();
        assertTrue(findCheckBox(dialog.requireView(), "Happy").isChecked());
        assertFalse(findCheckBox(dialog.requireView(), "Sad").isChecked());
        dialog.requireView().findViewById(R.id.button_dialog_cancel_filter_change).performClick();
        idle();

        // tags of a type are OR-ed, and tags and medications are merged
        filter(R.id.button_dialog_filter, "Sad");
        assertShown("happy", "sad");
        filter(R.id.button_dialog_filter, "Sad", "Vitamins");
        assertShown("happy", "pill");
        // a tag that no log has shows no log
        filter(R.id.button_dialog_filter, "Happy", "Vitamins", "Calm");
        assertShown();

        // the calendar shows the filtered logs too, until the filter is cleared
        filter(R.id.button_dialog_filter, "Calm", "Vitamins");
        menu(R.id.action_calendar_view);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assertEquals(1, dayEntries(calendarGrid(), today).getEntryCount());
        // Clearing the filter brings back all four of today's logs, in the calendar and then in
        // the list.
        filter(R.id.button_dialog_clear_filter);
        assertEquals(4, dayEntries(calendarGrid(), today).getEntryCount());
        menu(R.id.action_list_view);
        assertShown("happy", "sad", "pill", "plain");
    }

    @Test
    public void showAverageToggleHidesAndShowsTheAverageMood() {
        // Moods 4 and 7 average (4 + 7) / 2 = 5.5.
        addLog(todayAt(8), 4, "a", null, null);
        addLog(todayAt(9), 7, "b", null, null);
        openRecords(R.id.action_list_view);
        View page = list().requireView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_averageMood).getVisibility());
        assertEquals("Average mood: 5.5",
                ((TextView) page.findViewById(R.id.textView_averageMood)).getText().toString());

        RoboMenuItem item = new RoboMenuItem(R.id.action_showAverage);
        // The item starts checked as the stored setting, so the handler is given the current
        // state; passing the same item again turns the average back on.
        item.setCheckable(true);
        item.setChecked(AppPreferences.isShowAverageMood(activity));
        tabs().onOptionsItemSelected(item);
        idle();
        assertEquals(View.GONE, list().requireView().findViewById(R.id.layout_averageMood).getVisibility());

        menu(R.id.action_calendar_view);
        View calendar = shownPage().requireView();
        assertEquals(View.GONE, calendar.findViewById(R.id.layout_averageMood).getVisibility());
        tabs().onOptionsItemSelected(item);
        idle();
        calendar = shownPage().requireView();
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.layout_averageMood).getVisibility());
        assertEquals("Average mood: 5.5",
                ((TextView) calendar.findViewById(R.id.textView_averageMood)).getText().toString());
    }

    @Test
    public void rowMenuUpdateOpensTheLogAndKeepsTheChangedMood() {
        addLog(todayAt(8), 2, "walk", null, null);
        openRecords(R.id.action_list_view);
        assertShown("walk");
        // Saving from the edit screen opened through the row menu must change the existing log
        // rather than add one, and must keep its start time to the millisecond.
        chooseFromRowMenu(0, 0);
        assertTrue(screen() instanceof NewLogFragment);
        assertEquals("walk", ((EditText) activity.findViewById(R.id.editText_notes)).getText().toString());
        saveLog(R.id.button_severity_circle8, "walk");

        Cursor c = logs();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(8, c.getInt(3));
        assertEquals(todayAt(8).getTimeInMillis(), c.getLong(1));
        // The list reloads after the save, so the wait is for a single row showing mood 8.
        waitFor(() -> list().getListView().getChildCount() == 1 && "8".equals(((TextView) list().getListView()
                .getChildAt(0).findViewById(R.id.textView_list_severity)).getText().toString()));
        assertEquals("8", ((TextView) list().getListView().getChildAt(0)
                .findViewById(R.id.textView_list_severity)).getText().toString());
    }

    @Test
    public void rowMenuDeleteRemovesTheLogAndItsLinks() {
        long kept = addLog(todayAt(8), 5, "kept", "Happy", "Vitamins");
        long gone = addLog(todayAt(9), 5, "gone", "Happy", "Vitamins");
        openRecords(R.id.action_list_view);
        assertShown("kept", "gone");
        // Rows are in time order, so position 1 is the log at nine. Deleting it must remove its
        // tagLogs and medicationLogs rows and leave the other log's links in place.
        chooseFromRowMenu(1, 1);
        confirm();

        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertShown("kept");
        assertEquals(0, count("SELECT COUNT(*) FROM tagLogs WHERE record_id = " + gone));
        assertEquals(0, count("SELECT COUNT(*) FROM medicationLogs WHERE record_id = " + gone));
        assertEquals(1, count("SELECT COUNT(*) FROM tagLogs WHERE record_id = " + kept));
        assertEquals(1, count("SELECT COUNT(*) FROM medicationLogs WHERE record_id = " + kept));
    }

    // ---------------------------------------------------------------------------------------
    // J6 records calendar

    @Test
    public void calendarDayOfALogIsColouredAndItsDialogListsTheLog() {
        // A log saved now with mood 3 colours today's circle with mood colour 3, and tapping the
        // day lists its notes and mood.
        click(R.id.fab_new_log);
        saveLog(R.id.button_severity_circle3, "rain");

        openRecords(R.id.action_calendar_view);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        TextView day = dayView(calendarGrid(), today);
        assertEquals(String.valueOf(today), day.getText().toString());
        assertEquals(moodColour(3), circleColour(day));

        AlertDialog dialog = tapDay(today);
        assertEquals("Notes: rain", ((TextView) dialog.findViewById(R.id.textView_dialog_notes)).getText().toString());
        assertEquals("Mood: 3", ((TextView) dialog.findViewById(R.id.textView_dialog_severity)).getText().toString());
    }

    @Test
    public void dayWithSeveralLogsShowsTheirMeanColourAndDialogDeleteRemovesOne() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Moods 2 and 7 give a mean of 4.5, and the circle takes mood colour 5 while the cell's
        // second child shows the count 2. After the mood 7 log is deleted through the day dialog,
        // only mood 2 is left to colour the day.
        addLog(todayAt(8), 2, "low", null, null);
        addLog(todayAt(9), 7, "high", null, null);
        openRecords(R.id.action_calendar_view);
        TextView day = dayView(calendarGrid(), today);
        assertEquals(moodColour(5), circleColour(day));
        assertEquals("2", ((TextView) ((ViewGroup) day.getParent()).getChildAt(1)).getText().toString());

        AlertDialog dialog = tapDay(today);
        dialogRow(dialog, "high").findViewById(R.id.button_delete).performClick();
        idle();
        confirm();

        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        Cursor c = logs();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("low", c.getString(4));
        assertEquals(moodColour(2), circleColour(dayView(calendarGrid(), today)));
    }

    @Test
    public void dayDialogUpdateOpensTheLogAndKeepsTheEditedValues() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Editing from the day dialog must keep the log's exact start time while the mood and
        // notes change to 9 and "sun", and the calendar recolours the day.
        addLog(todayAt(8), 3, "rain", null, null);
        openRecords(R.id.action_calendar_view);
        dialogRow(tapDay(today), "rain").findViewById(R.id.button_update).performClick();
        idle();

        assertTrue(screen() instanceof NewLogFragment);
        assertEquals("rain", ((EditText) activity.findViewById(R.id.editText_notes)).getText().toString());
        saveLog(R.id.button_severity_circle9, "sun");

        Cursor c = logs();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(todayAt(8).getTimeInMillis(), c.getLong(1));
        assertEquals(9, c.getInt(3));
        assertEquals("sun", c.getString(4));
        assertEquals(moodColour(9), circleColour(dayView(calendarGrid(), today)));
    }

    @Test
    public void dayDialogNewLogIsSavedOnThatDay() {
        Calendar now = Calendar.getInstance();
        // Day 1 is tapped, or day 2 when today is the 1st, so the tapped day is never today and
        // the saved day must come from the tap.
        int day = now.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        openRecords(R.id.action_calendar_view);
        AlertDialog dialog = tapDay(day);
        assertEquals("No records", shadowOf(dialog).getTitle().toString());
        // On a day with no logs the dialog is titled "No records", and its new-log button opens
        // the new-log screen.
        dialog.findViewById(R.id.button_dialog_new_headache).performClick();
        idle();

        assertTrue(screen() instanceof NewLogFragment);
        saveLog(R.id.button_severity_circle4, "first");
        Cursor c = logs();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(c.getLong(1));
        assertEquals(now.get(Calendar.YEAR), saved.get(Calendar.YEAR));
        assertEquals(now.get(Calendar.MONTH), saved.get(Calendar.MONTH));
        assertEquals(day, saved.get(Calendar.DAY_OF_MONTH));
        assertEquals(1, dayEntries(calendarGrid(), day).getEntryCount());
    }

    @Test
    public void calendarPagesAreMonthsWithDayOneUnderItsWeekday() {
        // The log sits on day 15 of last month, and weekday is the short name, in the default
        // locale, of that month's first day.
        Calendar lastMonth = monthsAgo(1);
        addLog(lastMonth, 6, "old", null, null);
        Calendar first = monthsAgo(1);
        first.set(Calendar.DAY_OF_MONTH, 1);
        String weekday = new SimpleDateFormat("E", Locale.getDefault()).format(first.getTime());

        // The same checks run with no stored first-day-of-week preference and then with the values
        // "2" and "7", reopening records each time.
        for (String firstDayOfWeek : new String[]{null, "2", "7"}) {
            if (firstDayOfWeek != null) {
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putString(activity.getString(R.string.pref_key_first_day_of_week), firstDayOfWeek)
                        .apply();
            }
            openRecords(R.id.action_calendar_view);
            // The current month's day 15 must be empty, since the only log is a month back.
            assertEquals(0, dayEntries(calendarGrid(), 15).getEntryCount());
            showPageOffset(-1);
            GridView grid = calendarGrid();
            // The cells from day 1 onwards count exactly the days of the month, so day 1 comes
            // first and no cell follows the last day.
            assertEquals(lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH),
                    grid.getAdapter().getCount() - positionOf(grid, 1));
            assertEquals(1, dayEntries(grid, 15).getEntryCount());
            // Taking position modulo 7 gives day 1's column, and that column's header in the first
            // row must carry day 1's weekday name whichever day the week starts on.
            View header = grid.getAdapter().getView(positionOf(grid, 1) % 7, null, grid);
            assertEquals("first day " + firstDayOfWeek, weekday,
                    ((TextView) header.findViewById(R.id.textView_day)).getText().toString());
        }

        // tapping a weekday header opens no day
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        GridView grid = calendarGrid();
        // Position 3 is a header cell in the first row, and tapping it must leave the latest
        // dialog unchanged.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 0);
        idle();
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
