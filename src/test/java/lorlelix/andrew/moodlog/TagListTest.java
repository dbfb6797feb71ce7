/*
 * Drives the tag and medication list screens inside MainActivity as a user would. Each test opens
 * a list from the drawer and waits for its loader to fill it. It then adds, renames or deletes
 * rows through the options menu, the long-press menu and the confirmation dialogs, or opens a
 * tag's statistics. labels builds every row view from the adapter to read the text a user would
 * see, and waitFor polls it because the list reloads on a thread of its own. longPressChoose
 * imitates a context menu pick without any menu being shown.
 */
package lorlelix.andrew.moodlog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TagListTest extends ScreenTest {

    /**
     * Group and item ids passed to onContextItemSelected for the long-press menu's delete and edit
     * entries.
     */
    private static final int contextGroup = 33;
    private static final int deleteItem = 122;
    private static final int editItem = 123;

    private TagListFragment list() {
        return (TagListFragment) screen();
    }

    /**
     * Builds each row view afresh from the adapter and reads its main text, in adapter order.
     */
    private ArrayList<String> labels() {
        ListAdapter adapter = list().getListAdapter();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list().getListView());
            labels.add(((TextView) row.findViewById(R.id.textView_main)).getText().toString());
        }
        return labels;
    }

    /** Picks an item of the long-press menu of the row that shows the label. */
    private void longPressChoose(String label, int itemId) {
        // The label must be on screen, because its position selects the row and its adapter id.
        int position = labels().indexOf(label);
        final View row = list().getListAdapter().getView(position, null, list().getListView());
        final long id = list().getListAdapter().getItemId(position);
        // Supplies the menu info a real long press would attach, with row view, position and id,
        // so the fragment can tell which row was chosen.
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, id);
            }
        };
        item.setGroupId(contextGroup);
        list().onContextItemSelected(item);
        idle();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void tagAddedRenamedAndDeletedFromItsListShowsAtOnce() {
        start();
        // Drawer position 5 opens the list titled Positive.
        select(5);
        assertEquals("Positive", activity.getTitle().toString());
        waitFor(() -> !labels().isEmpty());
        // Number of rows present before any change, used as the baseline for the add and delete
        // checks.
        int seeded = labels().size();

        list().onOptionsItemSelected(new RoboMenuItem(R.id.action_add_tag));
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.editText_tagName)).setText("Grateful");
        confirm(add);
        // waitFor returns quietly when time runs out, so the assertions after it are what fail if
        // the row never appears.
        waitFor(() -> labels().contains("Grateful"));
        assertEquals(seeded + 1, labels().size());
        assertTrue(labels().contains("Grateful"));

        longPressChoose("Grateful", editItem);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.editText_tagName)).setText("Thankful");
        confirm(edit);
        waitFor(() -> labels().contains("Thankful"));
        assertTrue(labels().contains("Thankful"));

        longPressChoose("Thankful", deleteItem);
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        // The delete prompt ends with the name of the list.
        assertTrue(org.robolectric.Shadows.shadowOf(delete).getMessage().toString().endsWith("Positive?"));
        confirm(delete);
        waitFor(() -> labels().size() == seeded);
        assertEquals(seeded, labels().size());
        // A toast confirms the delete once it has been done.
        assertEquals(activity.getString(R.string.delete_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void medicationRenamedInItsList() {
        start();
        // Drawer position 11 opens the medications list.
        select(11);
        assertEquals("Medications", activity.getTitle().toString());
        waitFor(() -> !labels().isEmpty());
        String first = labels().get(0);
        longPressChoose(first, editItem);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.getCurrentFocus()).setText("Zinc");
        confirm(rename);
        waitFor(() -> labels().contains("Zinc"));
        assertTrue(labels().contains("Zinc"));
        // The rename replaces the row instead of adding one.
        assertTrue(!labels().contains(first));
    }

    @Test
    public void tagStatisticsScreen() {
        start();
        MoodLogDatabase db = new MoodLogDatabase(activity);
        db.open();
        // Two logs carry tag id 1, with moods 8 and 4, so the details should show 2 logs and an
        // average of (8 + 4) / 2 = 6.0.
        db.insertLog(1000, 0, 8, new ArrayList<>(Arrays.asList(1)), null, "", 0);
        db.insertLog(2000, 0, 4, new ArrayList<>(Arrays.asList(1)), null, "", 0);
        select(4);
        // Label of type 0, tag id 1, the tag the logs above were linked to.
        String label = db.getLabelById(0, 1);
        waitFor(() -> labels().contains(label));
        ListView listView = list().getListView();
        // The click passes id 1, the tag's row id, which selects the tag whose details open.
        listView.performItemClick(null, labels().indexOf(label), 1);
        idle();

        assertTrue(screen() instanceof TagDetailsFragment);
        assertEquals(label + " " + activity.getString(R.string.statistics),
                ((TextView) activity.findViewById(R.id.textView_tag_stats_title)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.textView_total_logs)).getText().toString());
        assertEquals("6.0", ((TextView) activity.findViewById(R.id.textView_averageSeverity)).getText().toString());
        // Back returns from the details to the list.
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof TagListFragment);
    }
}
