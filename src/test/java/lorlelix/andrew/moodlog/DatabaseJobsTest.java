package lorlelix.andrew.moodlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Window;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The database file jobs as reached from MainActivity's drawer and from a file opened with the
 * app: backup and restore through the import dialog, imports of opened files, the shared files'
 * content URIs, and the wait for the storage permission.
 */
public class DatabaseJobsTest extends ScreenTest {

    private static final String invalidMessage = "This file is not a valid Mood Log database";

    private Application app;
    private File appFolder;

    @Before
    public void setUp() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        File sd = TestStorage.prepare();
        assertTrue(sd.canWrite());
        appFolder = new File(sd, FileHelper.appFolderName);
    }

    private void grantStorage() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Adds count logs through db. */
    private static void addLogs(MoodLogDatabase db, int count) {
        for (int i = 0; i < count; i++) {
            db.insertLog(1000L * i, 0, 3, null, null, "log " + i, 0);
        }
    }

    private void addLogs(int count) {
        MoodLogDatabase db = new MoodLogDatabase(app).open();
        addLogs(db, count);
        db.close();
    }

    private int countLogs() {
        MoodLogDatabase db = new MoodLogDatabase(app).open();
        int count = db.countMainLogs();
        db.close();
        return count;
    }

    /** Counts the logs in a database file other than the app's. */
    private static long countLogs(File file) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        long count = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM mainLogs", null);
        db.close();
        return count;
    }

    private String homeTotal() {
        return ((TextView) activity.findViewById(R.id.textView_total_logs)).getText().toString();
    }

    /**
     * Reads what the app's provider serves for uri. The stream over the descriptor is closed
     * rather than the ParcelFileDescriptor, whose close under Robolectric on Java 17 needs
     * java.io opened to it.
     */
    private byte[] read(Uri uri) throws IOException {
        ParcelFileDescriptor descriptor = app.getContentResolver().openFileDescriptor(uri, "r");
        try (InputStream in = new FileInputStream(descriptor.getFileDescriptor())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private File write(byte[] bytes, String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** The content URI a started chooser's ACTION_SEND carries. */
    private Uri sharedUri(String type) {
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("lorlelix.andrew.moodlog.provider", uri.getAuthority());
        return uri;
    }

    private static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream");
    }

    @Test
    public void backupThenImportFromTheDialogBringsTheOldDataBack() {
        grantStorage();
        addLogs(2);
        start();
        assertEquals("2", homeTotal());

        select(14);
        assertEquals(2, countLogs(new File(appFolder, FileHelper.backupName)));

        addLogs(3);
        select(0);
        assertEquals("5", homeTotal());

        select(16);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Import database", Shadows.shadowOf(list).getTitle().toString());
        int backup = -1;
        CharSequence[] items = Shadows.shadowOf(list).getItems();
        for (int i = 0; i < items.length; i++) {
            if (FileHelper.backupName.equals(items[i].toString())) {
                backup = i;
            }
        }
        assertTrue(backup >= 0);
        Shadows.shadowOf(list).clickOnItem(backup);
        idle();

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Importing replaces all records on this device. Continue?",
                Shadows.shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Database imported", ShadowToast.getTextOfLatestToast());
        assertEquals(2, countLogs());
        assertEquals("2", homeTotal());
    }

    @Test
    public void openedFileIsImportedOnlyWhenItIsAMoodLogDatabase() throws IOException {
        grantStorage();
        addLogs(2);
        start();
        select(15);
        File saved = new File(appFolder, FileHelper.databaseName);
        assertEquals(2, countLogs(saved));
        addLogs(3);

        // The manifest lets the app open .adb files, as files and through content URIs.
        Uri content = androidx.core.content.FileProvider.getUriForFile(app,
                "lorlelix.andrew.moodlog.provider", saved);
        for (Uri uri : new Uri[]{content, Uri.fromFile(saved)}) {
            List<ResolveInfo> openers = app.getPackageManager().queryIntentActivities(view(uri), 0);
            assertEquals(1, openers.size());
            assertEquals(MainActivity.class.getName(), openers.get(0).activityInfo.name);
        }

        start(view(content));
        assertEquals("Database imported", ShadowToast.getTextOfLatestToast());
        assertEquals(2, countLogs());
        assertEquals("2", homeTotal());

        // A database of another schema is refused, opened as a file or through a content URI,
        // and so is a Dropbox download of it.
        File foreign = new File(appFolder, "other.adb");
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(foreign, null);
        other.execSQL("create table mainLogs (_id integer primary key, start_time long)");
        other.setVersion(1);
        other.close();
        addLogs(1);
        Uri[] foreignUris = {Uri.fromFile(foreign), androidx.core.content.FileProvider
                .getUriForFile(app, "lorlelix.andrew.moodlog.provider", foreign)};
        for (Uri uri : foreignUris) {
            ShadowToast.reset();
            start(view(uri));
            assertEquals(invalidMessage, ShadowToast.getTextOfLatestToast());
            assertEquals(3, countLogs());
            assertEquals("3", homeTotal());
        }
        assertFalse(FileHelper.verifyAndImport(app, foreign.getPath()));
        assertEquals(3, countLogs());
    }

    @Test
    public void filesTheAppCannotOpenAreNotImported() throws IOException {
        grantStorage();
        addLogs(2);
        // Mood Log's tables in a file that has lost its version number
        File broken = new File(app.getCacheDir(), "broken.adb");
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(broken, null);
        other.execSQL("create table mainLogs (_id integer primary key, start_time long)");
        other.close();
        // and a file that is no database at all
        File text = new File(app.getCacheDir(), "notes.adb");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a database".getBytes());
        }

        for (File file : new File[]{broken, text}) {
            ShadowToast.reset();
            start(view(Uri.fromFile(file)));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error 112"));
            assertEquals("2", homeTotal());
            assertFalse(FileHelper.verifyAndImport(app, file.getPath()));
            assertEquals(2, countLogs());
        }
    }

    @Test
    public void sharedDatabaseAndCsvReadBackThroughTheirContentUris() throws IOException {
        grantStorage();
        StandInBillingService.recordPurchase(app, MainActivity.upgradeSku);
        addLogs(2);
        start();

        select(15);
        assertEquals(2, countLogs(write(read(sharedUri("file/db")), "shared.adb")));

        select(2);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                Shadows.shadowOf(activity).getOptionsMenu().findItem(0));
        idle();
        String csv = new String(read(sharedUri("text/csv")), "UTF-8");
        String[] lines = csv.split("\n");
        assertTrue(lines[0].startsWith("Date,Time,Mood"));
        assertEquals(3, lines.length);
        assertTrue(csv.contains("\"log 1\""));
    }

    @Test
    public void withoutPermissionTheJobWaitsForTheGrant() {
        addLogs(1);
        start();
        File backup = new File(appFolder, FileHelper.backupName);

        select(14);
        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request =
                Shadows.shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        assertFalse(backup.exists());

        // Denied: nothing runs.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(backup.exists());

        grantStorage();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, countLogs(backup));
    }
}
