/*
 * Drives MainActivity's drawer, new-log flow and back handling through ScreenTest, starting the
 * app fresh before each test. Records views are reached by sending a menu item to the records tabs
 * and taking the child page whose menu is visible. A log saved from home is then followed through
 * the home count and the list, graph and calendar pages.
 */
package lorlelix.andrew.moodlog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends ScreenTest {

    @Before
    public void setUp() {
        start();
    }

    /** Switches the records screen to a view mode and returns the page it shows. */
    private Fragment recordsPage(int menuItemId) {
        RecordsTabsFragment tabs = (RecordsTabsFragment) screen();
        tabs.onOptionsItemSelected(new RoboMenuItem(menuItemId));
        idle();
        // The page whose menu is visible is taken as the one shown; null if none is.
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (page.isMenuVisible()) {
                return page;
            }
        }
        return null;
    }

    @Test
    public void drawerOpensEachScreenWithItsTitle() {
        assertTrue(screen() instanceof HomeFragment);
        // Both arrays are indexed by drawer position; a null screen skips that position, and a
        // null title skips only the title check.
        Class<?>[] screens = {HomeFragment.class, NewLogFragment.class, RecordsTabsFragment.class,
                null, TagListFragment.class, TagListFragment.class, TagListFragment.class,
                TagListFragment.class, TagListFragment.class, TagListFragment.class,
                TagListFragment.class, TagListFragment.class, null, SettingsFragment.class};
        String[] titles = {"Home", "New log", null, null, "All tags", "Positive", "Negative",
                "Neutral", "Mental", "Physical", "Other", "Medications", null, "Settings"};
        for (int position = 0; position < screens.length; position++) {
            if (screens[position] == null) continue;
            select(position);
            assertEquals(screens[position], screen().getClass());
            if (titles[position] != null) {
                assertEquals(titles[position], activity.getTitle().toString());
            }
        }
    }

    @Test
    public void newLogFromHomeShowsOnHomeListGraphAndCalendar() {
        click(R.id.fab_new_log);
        assertTrue(screen() instanceof NewLogFragment);
        // Severity circle 7 with the note "walked"; the graph's single point has y 7.
        saveLog(R.id.button_severity_circle7, "walked");

        assertTrue(screen() instanceof HomeFragment);
        assertEquals("1", ((TextView) activity.findViewById(R.id.textView_total_logs)).getText().toString());

        select(2);
        RecordsFragment2 list = (RecordsFragment2) recordsPage(R.id.action_list_view);
        // The list may fill after the page is shown, so the test waits before counting.
        waitFor(() -> list.getListAdapter().getCount() == 1);
        assertEquals(1, list.getListAdapter().getCount());

        RecordsGraphFragment graph = (RecordsGraphFragment) recordsPage(R.id.action_graph);
        XYPlot plot = graph.requireView().findViewById(R.id.mySimpleXYPlot);
        // Both axes carry labels and the legend is hidden.
        assertTrue(plot.getGraph().isLineLabelEnabled(XYGraphWidget.Edge.LEFT));
        assertTrue(plot.getGraph().isLineLabelEnabled(XYGraphWidget.Edge.BOTTOM));
        assertFalse(plot.getLegend().isVisible());
        XYSeries series = plot.getRegistry().getSeriesList().get(0);
        assertEquals(1, series.size());
        assertEquals(7, series.getY(0).intValue());

        RecordsFragment calendar = (RecordsFragment) recordsPage(R.id.action_calendar_view);
        GridView grid = (GridView) calendar.calendarView.getChildAt(0);
        int entries = 0;
        // Sums the entry counts of adapter items 0 to count minus 8, which together must hold
        // exactly the one log.
        for (int i = 7; i < grid.getAdapter().getCount(); i++) {
            entries += ((DayEntries) grid.getAdapter().getItem(i - 7)).getEntryCount();
        }
        assertEquals(1, entries);
    }

    @Test
    public void backFromUnsavedNewLogAsksFirst() {
        select(1);
        // Back on an unsaved new log shows a dialog and keeps the new-log screen.
        activity.onBackPressed();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(screen() instanceof NewLogFragment);
        // Confirming the dialog leaves for home.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen() instanceof HomeFragment);
    }
}
