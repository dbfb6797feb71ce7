/*
 * Robolectric tests of the new-log screen. They drive its date and time pickers and its tags and
 * medications dialogs through button clicks, then save the log and read it back through
 * MoodLogDatabase and the name helpers of RecordsFragment2. Every test calls start() and later
 * select(1) before touching views. Every dialog is fetched as the latest one shown, so each step
 * must open its dialog before the next lookup, and the helpers here all act on whichever dialog is
 * open at that moment.
 */
package lorlelix.andrew.moodlog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NewLogTest extends ScreenTest {

    /**
     * Clicks a dialog button and then runs idle(), so the work the click posts has finished before
     * the test looks for the next dialog or field.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Returns the row of the open tags or medications dialog that shows the label. */
    private static View row(AlertDialog dialog, String label) {
        // Rows with no label view are skipped, and the label must match exactly; a missing label
        // fails the test with an AssertionError instead of returning null, so callers can chain on
        // the result.
        LinearLayout rows = dialog.findViewById(R.id.tagsDialogLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.textView_rowLabel);
            if (text != null && text.getText().toString().equals(label)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Makes a new tag from the open tags dialog, which then opens again. */
    private static void newTag(String label) {
        // The neutral button of the tags dialog leads to the new-tag dialog; after its positive
        // button, callers fetch the latest alert dialog again to reach the reopened tags dialog.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog newTag = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) newTag.findViewById(R.id.editText_tagName)).setText(label);
        press(newTag, DialogInterface.BUTTON_POSITIVE);
    }

    /** Returns the first row of the open tags or medications dialog. */
    private static View firstRow(AlertDialog dialog) {
        return ((LinearLayout) dialog.findViewById(R.id.tagsDialogLayout)).getChildAt(0);
    }

    /**
     * Picks a date and time, makes and ticks a new tag, makes a new medication and raises its
     * amount twice, then saves with mood 8 and notes "sunny" and checks that stored log 1 holds
     * every choice.
     */
    @Test
    public void logWithPickedDateAndTimeNewTagAndMedication() {
        start();
        select(1);

        click(R.id.textView_startDate);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2026, Calendar.JANUARY, 15);
        press(datePicker, DialogInterface.BUTTON_POSITIVE);
        click(R.id.textView_startTime);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(8, 30);
        press(timePicker, DialogInterface.BUTTON_POSITIVE);
        // Calendar.getInstance() keeps the current seconds and milliseconds, because set() does
        // not clear them, so this expected time only agrees with the picked one to the minute.
        Calendar picked = Calendar.getInstance();
        picked.set(2026, Calendar.JANUARY, 15, 8, 30);
        assertEquals(MoodUtils.getDateFormat(activity).format(picked.getTime()),
                ((TextView) activity.findViewById(R.id.textView_startDate)).getText().toString());

        // a new tag made from inside the tags dialog, then chosen
        click(R.id.editText_tags);
        newTag("Hopeful");
        AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        row(tags, "Hopeful").performClick();
        press(tags, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hopeful", ((EditText) activity.findViewById(R.id.editText_tags)).getText().toString());

        // a new medication, given an amount of two
        click(R.id.editText_medications);
        // The new-medication dialog is reached through the neutral button like the new-tag one,
        // but its name field is found as the focused view.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog newMedication = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) newMedication.getCurrentFocus()).setText("Vitamin D");
        press(newMedication, DialogInterface.BUTTON_POSITIVE);
        AlertDialog medications = ShadowAlertDialog.getLatestAlertDialog();
        // Two taps on the increase button give amount 2, which the field and the stored names both
        // show as "Vitamin D (2)".
        row(medications, "Vitamin D").findViewById(R.id.imageButton_increaseTag).performClick();
        row(medications, "Vitamin D").findViewById(R.id.imageButton_increaseTag).performClick();
        press(medications, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Vitamin D (2)",
                ((EditText) activity.findViewById(R.id.editText_medications)).getText().toString());

        saveLog(R.id.button_severity_circle8, "sunny");

        MoodLogDatabase db = new MoodLogDatabase(activity);
        db.open();
        Cursor log = db.queryMainLogById(1);
        log.moveToFirst();
        // Both sides are divided by 60000 to compare whole minutes, which ignores the stray
        // seconds in picked; column 1 is the start time, 3 the mood and 4 the notes.
        assertEquals(picked.getTimeInMillis() / 60000, log.getLong(1) / 60000);
        assertEquals(8, log.getInt(3));
        assertEquals("sunny", log.getString(4));
        assertEquals("Hopeful", RecordsFragment2.getTagNames("tagLogs", "tagTypes", db, 1));
        assertEquals("Vitamin D (2)",
                RecordsFragment2.getMedicationNames("medicationLogs", "medicationTypes", db, 1));
    }

    @Test
    public void tagTabsShowOnlyTheirKindOfTag() {
        start();
        select(1);
        click(R.id.editText_tags);
        AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        // After the negative selector is tapped, only rows whose tagTypes column 2 equals 2 stay
        // visible; each seeded tag is checked against that rule, with its label as the failure
        // message.
        tags.findViewById(R.id.textView_selectorNegative).performClick();
        MoodLogDatabase db = new MoodLogDatabase(activity);
        db.open();
        Cursor all = db.queryAllLabels("tagTypes");
        while (all.moveToNext()) {
            int expected = all.getInt(2) == 2 ? View.VISIBLE : View.GONE;
            assertEquals(all.getString(1), expected, row(tags, all.getString(1)).getVisibility());
        }
    }

    /**
     * A tag is ticked, a new tag is made and a medication amount is raised, but both dialogs are
     * cancelled; the saved log must have no tag or medication links, which the name helpers report
     * as null.
     */
    @Test
    public void cancelledDialogsChangeNothing() {
        start();
        select(1);
        // a tag ticked, then a new tag made from the dialog, then Cancel
        click(R.id.editText_tags);
        firstRow(ShadowAlertDialog.getLatestAlertDialog()).performClick();
        newTag("Calm");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // an amount raised, then Cancel
        click(R.id.editText_medications);
        AlertDialog medications = ShadowAlertDialog.getLatestAlertDialog();
        firstRow(medications).findViewById(R.id.imageButton_increaseTag).performClick();
        press(medications, DialogInterface.BUTTON_NEGATIVE);
        saveLog(R.id.button_severity_circle5, "");

        MoodLogDatabase db = new MoodLogDatabase(activity);
        db.open();
        assertNull(RecordsFragment2.getTagNames("tagLogs", "tagTypes", db, 1));
        assertNull(RecordsFragment2.getMedicationNames("medicationLogs", "medicationTypes", db, 1));
    }

    /**
     * The first medication row is stepped once, its amount text is cleared and it is stepped
     * again, and the field reads 2, so a step does not restart from the empty text. The amount
     * also survives a later trip through the tags dialog, where a new tag is made, and is saved as
     * the label with (2).
     */
    @Test
    public void amountsStayWhenATagIsAddedAndAClearedAmountSteps() {
        start();
        select(1);
        click(R.id.editText_medications);
        AlertDialog medications = ShadowAlertDialog.getLatestAlertDialog();
        View row = firstRow(medications);
        String label = ((TextView) row.findViewById(R.id.textView_rowLabel)).getText().toString();
        row.findViewById(R.id.imageButton_increaseTag).performClick();
        // the first row's amount field takes id 888
        EditText amount = row.findViewById(888);
        amount.setText("");
        row.findViewById(R.id.imageButton_increaseTag).performClick();
        assertEquals("2", amount.getText().toString());
        press(medications, DialogInterface.BUTTON_POSITIVE);

        click(R.id.editText_tags);
        newTag("Calm");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        saveLog(R.id.button_severity_circle5, "");

        MoodLogDatabase db = new MoodLogDatabase(activity);
        db.open();
        assertEquals(label + " (2)",
                RecordsFragment2.getMedicationNames("medicationLogs", "medicationTypes", db, 1));
    }

    /**
     * With tagTypes and medicationTypes emptied before the screen opens, the medications dialog
     * has no rows, yet a tag made from the empty tags dialog still gets a row; row() throws when
     * it is missing, so the call itself is the check.
     */
    @Test
    public void dialogsOpenWithNoTagsOrMedications() {
        start();
        MoodLogDatabase db = new MoodLogDatabase(activity);
        db.open();
        db.delete("tagTypes", null);
        db.delete("medicationTypes", null);
        select(1);
        click(R.id.editText_medications);
        assertEquals(0, ((LinearLayout) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.tagsDialogLayout)).getChildCount());
        click(R.id.editText_tags);
        newTag("Calm");
        row(ShadowAlertDialog.getLatestAlertDialog(), "Calm");
    }
}
