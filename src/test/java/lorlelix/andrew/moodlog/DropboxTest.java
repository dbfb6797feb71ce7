/*
 * Drives MainActivity's Dropbox sync and backup features for an upgraded user and checks the
 * files, prefs, toasts and dialogs they leave behind. setUp points the static
 * MainActivity.dropboxHttpRequestor at a DropboxServerStandIn over a fresh temporary folder. As a
 * result, uploads show up as files in remote, and files the test copies there are what the app
 * downloads; tearDown restores the standard requestor. putRemoteDatabase builds server-side
 * databases by borrowing the local database path. notesIn reads any database file back as its
 * notes in row order, which is how most assertions compare the two sides.
 */
package lorlelix.andrew.moodlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.vending.billing.StandInBillingService;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.SearchMatchV2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import dropboxstandin.DropboxServerStandIn;

/**
 * Runs the Dropbox backup and sync jobs through MainActivity for an upgraded, signed-in user,
 * against DropboxServerStandIn's folder.
 */
public class DropboxTest extends ScreenTest {

    /**
     * Milliseconds in a day, 86,400,000. The L makes the product long, so multiples used below,
     * such as 40 * day = 3,456,000,000, stay exact beyond the int range.
     */
    private static final long day = 24 * 60 * 60 * 1000L;

    /**
     * Gives each test a fresh root folder that JUnit deletes afterwards; the server folder and the
     * database saved aside by putRemoteDatabase both live under it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private SharedPreferences prefs;
    /**
     * Folder the server requestor reads and writes: a file named x here is the server's file x, so
     * tests check uploads by opening files in it.
     */
    private File remote;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        remote = temp.newFolder("dropbox");
        TestStorage.prepare();
        // The field is static, so setting it here sends both the app's Dropbox calls and
        // serverRev's client to remote.
        MainActivity.dropboxHttpRequestor = new DropboxServerStandIn(remote);
        // A stored access token is what makes the account count as linked; the test that removes
        // it sees the sign-in start instead of a backup.
        prefs.edit().putString("dropbox_access_token", "token")
                // The start-up backup is not due unless a test says so.
                .putLong(context.getString(R.string.pref_key_dropbox_autobackup_time),
                        System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown() {
        // The field outlives the test, so without this, later tests in the same run would keep
        // using a requestor whose folder the rule has deleted.
        MainActivity.dropboxHttpRequestor = StandardHttpRequestor.INSTANCE;
    }

    /**
     * Records the upgrade purchase, then starts MainActivity and runs what it posted.
     */
    private void startUpgraded() {
        // The purchase must be on record before start; the test that skips it shows that Dropbox
        // requests then do nothing.
        StandInBillingService.recordPurchase(context, MainActivity.upgradeSku);
        start();
    }

    /**
     * Opens Settings from the drawer and clicks the row of the preference with the given key;
     * returns the settings screen clicked.
     */
    private SettingsFragment clickSetting(int keyRes) {
        // Drawer position 13 is the settings screen, as the drawer table in MainActivityTest also
        // shows.
        select(13);
        SettingsFragment settings = (SettingsFragment) screen();
        clickPreference(keyRes);
        return settings;
    }

    /**
     * Adds logs with the given notes to the local database.
     */
    private void addLocalLogs(String... notes) {
        MoodLogDatabase db = new MoodLogDatabase(context);
        db.open();
        for (String note : notes) {
            // Each log is stamped with the current time and inserted in the order given, so
            // notesIn returns the notes in this same order.
            db.insertLog(System.currentTimeMillis(), 0, 3, null, null, note, 0);
        }
        db.close();
    }

    /**
     * Puts a database holding logs with the given notes on the server under name, leaving the
     * local database and the sync state as they were.
     */
    private File putRemoteDatabase(String name, String... notes) throws Exception {
        // Read first and written back at the end, so whatever building the borrowed database does
        // to this pref is undone and the sync state the test set up stays.
        String version = prefs.getString(
                context.getString(R.string.pref_key_current_dropbox_db_version), null);
        File local = context.getDatabasePath(MoodLogDatabase.databaseName);
        File saved = new File(temp.getRoot(), "saved.adb");
        // The real local database is moved aside so the borrowed one holds only the given notes;
        // if none existed, none is left afterwards.
        boolean hadLocal = local.exists();
        if (hadLocal) {
            Files.copy(local.toPath(), saved.toPath());
            context.deleteDatabase(MoodLogDatabase.databaseName);
        }
        addLocalLogs(notes);
        File file = new File(remote, name);
        // Files.copy refuses an existing target, so name must not already be on the server; for
        // example, a second putRemoteDatabase("weekly.adb", ...) in one test would throw.
        Files.copy(local.toPath(), file.toPath());
        // Deleted before the saved copy moves back, because Files.move would also refuse an
        // existing target.
        context.deleteDatabase(MoodLogDatabase.databaseName);
        if (hadLocal) {
            Files.move(saved.toPath(), local.toPath());
        }
        prefs.edit().putString(context.getString(R.string.pref_key_current_dropbox_db_version),
                version).commit();
        return file;
    }

    /**
     * The notes of the logs in a database file, in row order.
     */
    private static String[] notesIn(File file) {
        // Opened read-only, so reading a file never changes what the test set up in it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT notes FROM mainLogs ORDER BY _id", null)) {
            // The array is sized from the row count and filled by cursor position, starting at 0
            // for the first row; an empty table gives an empty array.
            String[] notes = new String[c.getCount()];
            while (c.moveToNext()) {
                notes[c.getPosition()] = c.getString(0);
            }
            return notes;
        } finally {
            // The cursor is already closed by try-with-resources at this point, and the database
            // is closed here even if the query throws.
            db.close();
        }
    }

    private String[] localNotes() {
        return notesIn(context.getDatabasePath(MoodLogDatabase.databaseName));
    }

    private String pref(int keyRes) {
        return prefs.getString(context.getString(keyRes), null);
    }

    /**
     * The rev the server gives for name.
     */
    private static String serverRev(String name) throws Exception {
        // Built on the same requestor with the token from setUp, so it sees the same folder the
        // app writes to.
        DbxClientV2 client = new DbxClientV2(DbxRequestConfig.newBuilder("test")
                .withHttpRequestor(MainActivity.dropboxHttpRequestor).build(), "token");
        // Takes the first search match for name and reads its rev. A name with no match makes
        // get(0) throw, so callers ask only for files known to be there.
        return ((FileMetadata) ((SearchMatchV2) client.files().searchV2(name).getMatches().get(0))
                .getMetadata().getMetadataValue()).getRev();
    }

    private int providerLogCount() {
        // Counts rows through the content provider's connection rather than the file, to check
        // that the provider sees the same data.
        try (Cursor c = context.getContentResolver().query(TagListProvider.mainTableUri, null,
                null, null, null)) {
            return c.getCount();
        }
    }

    private String totalOnHome() {
        // Looks the view up in the whole activity, so the home screen must be the one shown.
        return ((TextView) activity.findViewById(R.id.textView_total_logs)).getText().toString();
    }

    @Test
    public void turningSyncOnWithNoRemoteCopyUploadsTheDatabase() throws Exception {
        addLocalLogs("mine");
        startUpgraded();

        // With no file on the server, turning sync on uploads the local database under its own
        // name and stores its rev as both current version and last known rev.
        clickSetting(R.string.pref_key_dropbox_sync);

        File uploaded = new File(remote, MoodLogDatabase.databaseName);
        assertArrayEquals(new String[]{"mine"}, notesIn(uploaded));
        String rev = serverRev(MoodLogDatabase.databaseName);
        assertEquals(rev, pref(R.string.pref_key_current_dropbox_db_version));
        assertEquals(rev, pref(R.string.pref_key_last_known_dropbox_rev));
        assertEquals(context.getString(R.string.backup_uploaded),
                ShadowToast.getTextOfLatestToast());

        // A log saved later, with the remote copy unchanged, goes up on the sync that follows.
        addLocalLogs("later");
        activity.requestSync("saved", 8);
        // Runs the work the request posted, so the upload has finished before the file is read.
        idle();
        assertArrayEquals(new String[]{"mine", "later"}, notesIn(uploaded));
        assertEquals(serverRev(MoodLogDatabase.databaseName),
                pref(R.string.pref_key_current_dropbox_db_version));
    }

    @Test
    public void syncWithARemoteCopyAndNoLocalLogsImportsIt() throws Exception {
        // There is no local database yet, so the server copy is the only one, and home and the
        // provider both start at zero.
        putRemoteDatabase(MoodLogDatabase.databaseName, "first", "second");
        startUpgraded();
        assertEquals("0", totalOnHome());
        assertEquals(0, providerLogCount());

        // The click itself does the import: the server copy replaces the local database.
        SettingsFragment clicked = clickSetting(R.string.pref_key_dropbox_sync);

        assertArrayEquals(new String[]{"first", "second"}, localNotes());
        // The settings screen is reloaded; home then reads the imported logs.
        Fragment shown = screen();
        assertTrue(shown instanceof SettingsFragment);
        assertNotSame(clicked, shown);
        select(0);
        assertEquals("2", totalOnHome());
        // The provider's connection, open since the start, reads the imported file too.
        assertEquals(2, providerLogCount());
        String rev = serverRev(MoodLogDatabase.databaseName);
        assertEquals(rev, pref(R.string.pref_key_current_dropbox_db_version));
        assertEquals(rev, pref(R.string.pref_key_last_known_dropbox_rev));
    }

    /**
     * Starts with sync on, a saved local log and a remote copy changed since the last sync, and
     * returns the conflict dialog the start-up sync shows.
     */
    private AlertDialog startWithConflict() throws Exception {
        File file = putRemoteDatabase(MoodLogDatabase.databaseName, "remote one", "remote two");
        // Three days back; the dialog must show this time as the remote side's.
        long remoteTime = System.currentTimeMillis() - 3 * day;
        assertTrue(file.setLastModified(remoteTime));
        addLocalLogs("local");
        // Sync is already on, and the last known rev "old" differs from the server's, so the
        // server copy counts as changed; with a local log as well, the start-up sync asks which
        // side to keep.
        prefs.edit().putBoolean(context.getString(R.string.pref_key_dropbox_sync), true)
                .putString(context.getString(R.string.pref_key_last_known_dropbox_rev), "old")
                .commit();
        startUpgraded();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.syncing_conflict),
                Shadows.shadowOf(dialog).getTitle().toString());
        // The expected remote time is the set time cut to whole seconds; for example, 12,345 ms
        // becomes 12,000.
        Date remoteDate = new Date(remoteTime / 1000 * 1000);
        Date localDate = new Date(
                context.getDatabasePath(MoodLogDatabase.databaseName).lastModified());
        // the local file may be written again after the check, so its time of day is not compared
        assertTrue(dialog.getListView().getAdapter().getItem(0).toString().startsWith(
                context.getString(R.string.local_last_modified) + ":\n"
                        + MoodUtils.getDateFormat(context).format(localDate) + " "));
        // Item 1 is the remote side (label, newline, date and time) and item 0 the local side; the
        // clicks in the tests below rely on this order.
        assertEquals(context.getString(R.string.remote_last_modified) + ":\n"
                        + MoodUtils.getDateFormat(context).format(remoteDate) + " "
                        + MoodUtils.getTimeFormat(context).format(remoteDate),
                dialog.getListView().getAdapter().getItem(1).toString());
        return dialog;
    }

    @Test
    public void conflictDialogChoiceOfLocalUploadsIt() throws Exception {
        AlertDialog dialog = startWithConflict();

        // Position 0 picks the local side: the local file is uploaded over the server copy, and
        // its new rev becomes the last known one.
        dialog.getListView().performItemClick(null, 0, 0);
        idle();

        assertArrayEquals(new String[]{"local"},
                notesIn(new File(remote, MoodLogDatabase.databaseName)));
        assertArrayEquals(new String[]{"local"}, localNotes());
        assertEquals(serverRev(MoodLogDatabase.databaseName),
                pref(R.string.pref_key_last_known_dropbox_rev));
    }

    @Test
    public void conflictDialogChoiceOfRemoteDownloadsIt() throws Exception {
        AlertDialog dialog = startWithConflict();

        // Position 1 picks the remote side: the server copy replaces the local database and its
        // rev becomes the current version.
        dialog.getListView().performItemClick(null, 1, 1);
        idle();

        assertArrayEquals(new String[]{"remote one", "remote two"}, localNotes());
        assertArrayEquals(new String[]{"remote one", "remote two"},
                notesIn(new File(remote, MoodLogDatabase.databaseName)));
        assertEquals(serverRev(MoodLogDatabase.databaseName),
                pref(R.string.pref_key_current_dropbox_db_version));
    }

    @Test
    public void backUpNowThenViewImportAndDeleteBackups() throws Exception {
        addLocalLogs("backed up");
        startUpgraded();

        // Backing up now writes the local database to the server under FileHelper.backupName.
        clickSetting(R.string.pref_key_dropbox_do_backup);
        assertArrayEquals(new String[]{"backed up"},
                notesIn(new File(remote, FileHelper.backupName)));
        assertEquals(context.getString(R.string.backup_uploaded),
                ShadowToast.getTextOfLatestToast());

        // A second backup, so the list has two names.
        putRemoteDatabase("weekly.adb", "old one", "old two");
        clickSetting(R.string.pref_key_dropbox_view_backups);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // The list screen is started for a result, with the names under "list" and one text per
        // backup under "timeList", in the order asserted below.
        Intent list = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BackupListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(Arrays.asList(FileHelper.backupName, "weekly.adb"),
                list.getStringArrayListExtra("list"));
        ArrayList<String> times = list.getStringArrayListExtra("timeList");
        assertEquals(2, times.size());
        // Each time text starts with its file name and a newline.
        assertTrue(times.get(1), times.get(1).startsWith("weekly.adb\n"));

        // The list screen shows one row per backup.
        BackupListActivity backups = Robolectric.buildActivity(BackupListActivity.class, list)
                .setup().get();
        assertEquals(times.get(0), backups.getListView().getAdapter().getItem(0));
        assertEquals(times.get(1), backups.getListView().getAdapter().getItem(1));

        // Returning from the list with action 5 and a file name imports that backup, replacing the
        // local logs.
        shadow.receiveResult(list, Activity.RESULT_OK, new Intent()
                .putExtra("file", "weekly.adb").putExtra("dropboxAction", 5));
        idle();
        assertArrayEquals(new String[]{"old one", "old two"}, localNotes());

        // Action 6 deletes the named backup on the server and leaves the others in place.
        shadow.receiveResult(list, Activity.RESULT_OK, new Intent()
                .putExtra("file", FileHelper.backupName).putExtra("dropboxAction", 6));
        idle();
        assertFalse(new File(remote, FileHelper.backupName).exists());
        assertTrue(new File(remote, "weekly.adb").exists());
        assertEquals(context.getString(R.string.backup_deleted),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutALinkedAccountTheSignInStartsAndTheAskedBackupFollowsItsToken()
            throws Exception {
        prefs.edit().remove("dropbox_access_token").commit();
        addLocalLogs("signed in");
        startUpgraded();
        // Request 4 with no token starts the Dropbox sign-in instead, and nothing is uploaded yet.
        activity.requestSync("test", 4);
        assertEquals(AuthActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new File(remote, FileHelper.backupName).exists());

        // back from the sign-in with a token
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "token")
                .putExtra(AuthActivity.EXTRA_UID, "1");
        // The sign-in result is picked up on resume; once the posted work runs, the backup asked
        // for earlier goes up with the new token.
        activity.onResume();
        idle();
        // Cleared so that no later test resumes with this sign-in result.
        AuthActivity.result = null;
        assertArrayEquals(new String[]{"signed in"}, notesIn(new File(remote, FileHelper.backupName)));
    }

    @Test
    public void autoBackupAtStartUploadsWeeklyThenMonthlyAsTheirAgesSay() throws Exception {
        File weekly = new File(remote, "weekly.adb");
        File monthly = new File(remote, "monthly.adb");
        String autoBackupTime = context.getString(R.string.pref_key_dropbox_autobackup_time);

        // A last auto-backup two days ago makes a new one due at start.
        prefs.edit().putLong(autoBackupTime, System.currentTimeMillis() - 2 * day).commit();
        startUpgraded();
        // With no copies on the server yet, only the weekly one is made.
        assertTrue(weekly.exists());
        assertFalse(monthly.exists());

        // Due again the next day: the weekly copy is fresh, so the monthly one is made.
        prefs.edit().putLong(autoBackupTime, System.currentTimeMillis() - 2 * day).commit();
        assertTrue(weekly.setLastModified(System.currentTimeMillis() - day));
        startUpgraded();
        assertTrue(monthly.exists());
        // The weekly copy was left as it was.
        assertTrue(System.currentTimeMillis() - weekly.lastModified() > day / 2);

        // An eight-day-old weekly copy is replaced, and the monthly one is left alone.
        prefs.edit().putLong(autoBackupTime, System.currentTimeMillis() - 2 * day).commit();
        assertTrue(weekly.setLastModified(System.currentTimeMillis() - 8 * day));
        assertTrue(monthly.setLastModified(System.currentTimeMillis() - 40 * day));
        startUpgraded();
        assertTrue(System.currentTimeMillis() - weekly.lastModified() < day);
        // The monthly copy keeps its 40-day-old time, so it was not rewritten on this start.
        assertTrue(System.currentTimeMillis() - monthly.lastModified() > 39 * day);

        // Next time the old monthly copy is replaced.
        prefs.edit().putLong(autoBackupTime, System.currentTimeMillis() - 2 * day).commit();
        startUpgraded();
        assertTrue(System.currentTimeMillis() - monthly.lastModified() < day);

        // Not due again within a day, whatever the copies' ages.
        assertTrue(weekly.setLastModified(System.currentTimeMillis() - 8 * day));
        // The last run time is now the one the previous start stored, so no backup is due and the
        // eight-day-old weekly copy stays.
        startUpgraded();
        assertTrue(System.currentTimeMillis() - weekly.lastModified() > 7 * day);
    }

    @Test
    public void dropboxErrorsShowTheirMessageAndKeepLocalLogs() throws Exception {
        addLocalLogs("kept");
        putRemoteDatabase("weekly.adb", "other");
        startUpgraded();
        // Request 9 opens the backup list; the results below answer its intent.
        activity.requestSync("test", 9);
        idle();
        Intent list = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;

        // A backup that is no longer on the server.
        Shadows.shadowOf(activity).receiveResult(list, Activity.RESULT_OK, new Intent()
                .putExtra("file", "gone.adb").putExtra("dropboxAction", 5));
        idle();
        // The server's error tag appears in the toast text.
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().contains("not_found"));
        // A failed import leaves the local database as it was.
        assertArrayEquals(new String[]{"kept"}, localNotes());

        // A database of another schema on the server.
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(new File(remote, "broken.adb"), null);
        // A table with the app's table name but only two columns and version 1, which the app
        // refuses to import.
        other.execSQL("create table mainLogs (_id integer primary key, start_time long)");
        other.setVersion(1);
        other.close();
        Shadows.shadowOf(activity).receiveResult(list, Activity.RESULT_OK, new Intent()
                .putExtra("file", "broken.adb").putExtra("dropboxAction", 5));
        idle();
        assertEquals("Database not verified", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{"kept"}, localNotes());

        // A token the server no longer accepts.
        prefs.edit().putString("dropbox_access_token", " ").commit();
        Shadows.shadowOf(activity).receiveResult(list, Activity.RESULT_OK, new Intent()
                .putExtra("file", "weekly.adb").putExtra("dropboxAction", 5));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().contains("invalid_access_token"));
        assertArrayEquals(new String[]{"kept"}, localNotes());
    }

    @Test
    public void withoutTheUpgradeDropboxRequestsDoNothing() throws Exception {
        // Time 0 makes the start-up backup long overdue, so an empty folder afterwards also shows
        // that it was skipped.
        prefs.edit().putLong(context.getString(R.string.pref_key_dropbox_autobackup_time), 0)
                .commit();
        start();

        activity.requestSync("test", 3);
        activity.requestSync("test", 4);
        activity.requestSync("test", 9);
        idle();

        // No request wrote to the server, and none opened the backup list.
        assertEquals(0, remote.list().length);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivityForResult());
    }
}
