/*
 * Moves the app's SQLite database between its private data directory and a "Mood Log" folder on
 * external storage: it writes a shareable CSV of records, copies the database out as a backup or
 * for sharing, and overwrites it from a listed file, a URI or a path. Most flows first call
 * prepareExternalFile, which points the static fields externalDatabaseFile and appFolder at
 * external paths and reports whether storage is writable and the internal database file exists;
 * the copy methods then read those fields. getInternalDatabaseFile supplies the internal path for
 * every copy. importFromUri and verifyAndImport back up the current database, overwrite it, check
 * the result, and copy the backup back when the check fails. Most failures surface as toasts
 * carrying a short number rather than as exceptions to the caller.
 */
package lorlelix.andrew.moodlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * All members except saveDatabaseToExternal and setSelection are static, so callers use the class
 * without creating an instance.
 */
public class FileHelper extends Activity {
    /**
     * Used to build the internal database path by hand for versions before API 28; the
     * FileProvider authority is built from the context's package name instead.
     */
    final static String packageName = "lorlelix.andrew.moodlog";
    /**
     * File name inside the internal databases directory, also used by the getDatabasePath fallback
     * and as the exported copy's name through databaseRelativePath.
     */
    final static String databaseName = "moodLog.adb";
    /**
     * showImportDialog lists any name that contains this text anywhere, so "a.adb.old" is offered
     * as well as "a.adb".
     */
    public final static String databaseExtension = ".adb";
    public final static String backupName = "moodLogBackup.adb";
    public final static String dropBoxBackupName = "MoodLogDropBoxBackup.adb";
    public final static String appName = "Mood Log";
    final static String csvName =  "Mood Log.csv";
    /**
     * Resolves under the external storage root to "Mood Log/moodLog.adb", the copy written by
     * shareDatabase and saveDatabaseToExternal.
     */
    final static String databaseRelativePath = appName + "/" + databaseName;
    /**
     * Resolves to "Mood Log/moodLogBackup.adb"; there is only this one backup, overwritten by each
     * backupDatabase call and read back by restoreBackup.
     */
    final static String backupRelativePath = appName + "/" + backupName;
    final static String appFolderName = appName;
    /**
     * Joined onto the data directory this gives
     * "/data//data//lorlelix.andrew.moodlog//databases"; java.io.File collapses the doubled
     * separators.
     */
    public final static String internalDatabaseDir= "//data//" + packageName + "//databases";

    /**
     * Set by prepareExternalFile and showImportDialog to the last path they were given; after
     * restoreBackup it points at the backup file, so readers must call prepareExternalFile with
     * the path they need first.
     */
    static File externalDatabaseFile;
    /**
     * Set together with externalDatabaseFile; exportCsv writes its CSV here and showImportDialog
     * lists this folder.
     */
    static File appFolder;

    /**
     * Static, so a value stored through setSelection is shared by every instance.
     */
    static int selection;

    /**
     * Writes the logs that queryMainLogsBetween returns for start, end, tag and med to "Mood
     * Log.csv" in appFolder and offers it through a share chooser; start of 0 only changes the
     * subject line to an "all records" title stamped with the current time.
     */
    public static void exportCsv(Context context, long start, long end, String tag, String med){

        // Called for its side effect of setting appFolder; the path argument only changes
        // externalDatabaseFile, which this method does not read. It also fails when the internal
        // database file is missing, giving toast 129.
        if (prepareExternalFile(context, databaseRelativePath)){
            MoodLogDatabase db = new MoodLogDatabase(context);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            File newFile = null;
            String dataTitle;

            // The subject uses this shared format, while each row's date uses the
            // context-dependent format from getDateFormat.
            DateFormat dateTimeFormat = MoodUtils.defaultDateFormat;
            Calendar cal = Calendar.getInstance();

            dataTitle = context.getResources().getString(R.string.all_records) + " " + dateTimeFormat.format(cal.getTime());

            // end is formatted only in this branch, so with start 0 its value appears nowhere in
            // the title.
            if (start != 0){
                Calendar calStart = Calendar.getInstance();
                calStart.setTimeInMillis(start);
                Calendar calEnd = Calendar.getInstance();
                calEnd.setTimeInMillis(end);
                dataTitle = context.getResources().getString(R.string.app_name) + " " + context.getResources().getString(R.string.records_from) + " " + dateTimeFormat.format(calStart.getTime()) + " - " +  dateTimeFormat.format(calEnd.getTime());
            }

            try {
                FileWriter fileWriter = null;

                // The name is fixed, so each export overwrites the previous CSV.
                newFile = new File(appFolder, csvName);

                fileWriter = new FileWriter(newFile);

                // Header order must match the row order below: date, time, mood, then relief, tags
                // and medications when enabled, then notes.
                fileWriter.append(context.getResources().getText(R.string.date));
                fileWriter.append(',');
                fileWriter.append(context.getResources().getText(R.string.time));
                fileWriter.append(',');
                fileWriter.append(context.getResources().getText(R.string.mood));
                fileWriter.append(',');
                // Relief defaults to off, tags to on, medication to a resource value; the row loop
                // repeats the same keys and defaults, and a mismatch between the two would shift
                // every column after it.
                if (prefs.getBoolean(context.getString(R.string.pref_key_track_relief), false)){
                    fileWriter.append(context.getResources().getText(R.string.relief));
                    fileWriter.append(',');
                }
                if (prefs.getBoolean(context.getString(R.string.pref_key_track_tag), true)){
                    fileWriter.append(context.getResources().getText(R.string.tags));
                    fileWriter.append(',');
                }
                if (prefs.getBoolean(context.getString(R.string.pref_key_track_medication), context.getResources().getBoolean(R.bool.default_track_medication))){
                    fileWriter.append(context.getResources().getText(R.string.medications));
                    fileWriter.append(',');
                }
                // Notes close the header with no trailing comma because each row begins with its
                // own newline.
                fileWriter.append(context.getResources().getText(R.string.notes));

                db.open();

                // Columns read below are 0 for the log id, 1 for the time in milliseconds, 3 for
                // the mood value, 4 for notes and 5 for relief.
                Cursor c = db.queryMainLogsBetween(start, end, tag, med);

                // An empty result still produces a file with the header only, which is shared like
                // any other.
                if (c.moveToFirst()){
                    do{
                        Calendar logTime = Calendar.getInstance();
                        logTime.setTimeInMillis(c.getLong(1));
                        // The date is wrapped in quotes since a localized date may contain a
                        // comma, which would otherwise split it into two CSV fields.
                        String dateString = "\"" + MoodUtils.getDateFormat(context).format(logTime.getTime()) + "\"";
                        String timeString = MoodUtils.getTimeFormat(context).format(logTime.getTime());
                        // Writing the newline before each row keeps the file free of a trailing
                        // blank line.
                        fileWriter.append('\n');
                        fileWriter.append(dateString);
                        fileWriter.append(',');
                        fileWriter.append(timeString);
                        fileWriter.append(',');
                        // The stored mood integer is mapped through toColorIndexReversed with the
                        // current mood scale before it is written.
                        fileWriter.append(String.valueOf(MoodUtils.toColorIndexReversed(c.getInt(3), AppPreferences.getMoodScale(context))));
                        if (prefs.getBoolean(context.getString(R.string.pref_key_track_relief), false)){
                            fileWriter.append(',');
                            // Relief is written as stored, without quoting.
                            fileWriter.append(c.getString(5));
                        }
                        int logId = c.getInt(0);
                        if (prefs.getBoolean(context.getString(R.string.pref_key_track_tag), true)){
                            fileWriter.append(',');
                            // When no tag names come back, the comma is still written so the
                            // medication and notes columns stay aligned.
                            String tagString = RecordsFragment2.getTagNames(MoodLogDatabase.tagLogsTable, MoodLogDatabase.tagTypesTable, db, logId);
                            if (tagString != null) {
                                fileWriter.append(MoodUtils.quote(tagString));
                            }
                        }
                        if (prefs.getBoolean(context.getString(R.string.pref_key_track_medication), context.getResources().getBoolean(R.bool.default_track_medication))){
                            fileWriter.append(',');
                            String medString = RecordsFragment2.getMedicationNames(MoodLogDatabase.medicationLogsTable, MoodLogDatabase.medicationTypesTable, db, logId);
                            if (medString != null) {
                                fileWriter.append(MoodUtils.quote(medString));
                            }
                        }
                        fileWriter.append(',');

                        // Double quotes are removed rather than escaped, so the quoted field
                        // cannot end early; for example a note of she said "hi", fine becomes "she
                        // said hi, fine", keeping its comma inside the field.
                        String comments = c.getString(4);
                        comments = comments.replace("\"", "");
                        fileWriter.append("\"" + comments + "\"");
                    } while(c.moveToNext());
                }
                // Flushed and closed before the share intent below, so the receiving app reads the
                // complete file.
                fileWriter.flush();
                fileWriter.close();
                db.close();
                c.close();

            } catch (IOException e){
                e.printStackTrace();
                // a broken CSV is not shared; the error toast below shows instead
                newFile = null;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/csv");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, dataTitle);
            Uri csvUri;
            if (newFile != null) {
                // The authority is the app's package name plus ".provider" and has to match the
                // FileProvider the app declares, or getUriForFile throws.
                csvUri = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".provider", newFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, csvUri);
                // Without this grant the receiving app could not open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.filehelper_export_title)));
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.error) + " 119", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 129", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the internal database over the single backup file and says nothing on success;
     * importFromUri and verifyAndImport call it before they overwrite the database.
     */
    public static void backupDatabase(Context context){

        if (prepareExternalFile(context, backupRelativePath)) {
            try {
                File bd = getInternalDatabaseFile(context);
                FileChannel src = new FileInputStream(bd).getChannel();
                FileChannel dst = new FileOutputStream(externalDatabaseFile).getChannel();
                // FileOutputStream truncates the target on open, so a smaller database leaves no
                // stale bytes from an older backup.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            }
            catch (Exception e) {
                Toast.makeText(context, context.getResources().getString(R.string.error) + " 333: \n" + e.toString(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 288", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the internal database to "Mood Log/moodLog.adb" and offers that copy through a share
     * chooser.
     */
    public static void shareDatabase(Context context){
        if (prepareExternalFile(context, databaseRelativePath)) {
            try {
                File bd = getInternalDatabaseFile(context);
                FileChannel src = new FileInputStream(bd).getChannel();
                FileChannel dst = new FileOutputStream(externalDatabaseFile).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

            }
            catch (Exception e) {
                Toast.makeText(context, context.getResources().getString(R.string.error) + " 333: \n" + e.toString(), Toast.LENGTH_LONG).show();
            }

            try {
                // Subject date uses an abbreviated month, two-digit day and four-digit year in the
                // device locale.
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                Calendar cal = Calendar.getInstance();

                Intent databaseShareIntent = new Intent(Intent.ACTION_SEND);
                databaseShareIntent.setType("file/db");
                databaseShareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name) + " " + context.getResources().getString(R.string.database) + " " + dateTimeFormat.format(cal.getTime()));

                Uri shareDb = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".provider", externalDatabaseFile);
                // Read permission lets the chosen app open the shared content URI.
                databaseShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                databaseShareIntent.putExtra(Intent.EXTRA_STREAM, shareDb);

                context.startActivity(Intent.createChooser(databaseShareIntent, context.getResources().getString(R.string.export_database)));
            }
            catch (Exception e) {
                Toast.makeText(context, context.getResources().getString(R.string.error) + " 282: \n" + e.toString(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 287", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a dialog listing candidate files in the "Mood Log" folder; picking one hands its name
     * to importDatabaseFile, which asks for confirmation before overwriting.
     */
    public static void showImportDialog(final Context context){
        //following statement used to create missing table if database was missing
        MoodLogDatabase dbInit = new MoodLogDatabase(context);
        dbInit.open();
        dbInit.close();

        boolean success = true;
        try {
            File sd = Environment.getExternalStorageDirectory();


            // Without write access nothing is listed and success stays false, so no dialog appears
            // beyond the toast.
            if (sd.canWrite()) {
                externalDatabaseFile = new File(sd, databaseRelativePath);
                appFolder = new File(sd, appFolderName);
                // From API 28 this call opens the database through the helper to read its path.
                File internalDbFolder = getInternalDatabaseFile(context).getParentFile();

                String state = Environment.getExternalStorageState();

                // An unmounted card only shows a toast; the folder is not created, so the list
                // below comes out empty.
                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    // We can't run logic on external storage
                    Toast.makeText(context, context.getResources().getString(R.string.filehelper_no_sd), Toast.LENGTH_LONG).show();
                } else {
                    appFolder.mkdirs();
                }
                // The internal folder must exist for the later copy into the database file to
                // succeed.
                internalDbFolder.mkdirs();
                if (!internalDbFolder.exists()){
                    Toast.makeText(context, "Unable to create internal directory", Toast.LENGTH_LONG).show();
                    success = false;
                }
            }
            else {
                Toast.makeText(context, context.getResources().getString(R.string.filehelper_no_access), Toast.LENGTH_LONG).show();
                success = false;
            }
        }
        catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 102: " + e.toString(), Toast.LENGTH_LONG).show();
            success = false;
        }

        if (success) {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    // Directories are accepted as well as files whose names contain the extension.
                    return filename.contains(databaseExtension) || sel.isDirectory();
                }
            };

            final String[] list;
            // A missing folder gives an empty array, which leads to the explanatory message
            // instead of a list.
            if (appFolder.exists()) {
                list = appFolder.list(filter);
            } else {
                list = new String[0];
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.cancel();
                }
            });
            builder.setTitle(context.getResources().getString(R.string.filehelper_import_title));
            if (list == null) builder.create();
            // A null or empty list shows the import message; otherwise each entry becomes a
            // tappable item.
            if (list != null && list.length > 0) {
                builder.setItems(list, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry is a bare name relative to appFolder, which importDatabaseFile
                        // rebuilds into a path.
                        String selectedFile = list[which];
                        importDatabaseFile(context, selectedFile);
                    }
                });
            } else {
                builder.setMessage(context.getResources().getString(R.string.filehelper_import_msg));
            }
            builder.show();
        }

    }

    /**
     * Points externalDatabaseFile at path under the external storage root and appFolder at the
     * "Mood Log" folder, creating that folder when storage is mounted, and returns true only when
     * storage is writable and the internal database file exists.
     */
    public static boolean prepareExternalFile(Context context, String path){
        boolean result = true;

        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // Logs the data directory for diagnostics; the value is not used further.
            MoodUtils.log("GGG", "data: " + data);

            if (sd.canWrite()) {
                File databaseFile = getInternalDatabaseFile(context);
                externalDatabaseFile = new File(sd, path);
                appFolder = new File(sd, appFolderName);
                String state = Environment.getExternalStorageState();

                // An unmounted state only warns; result can still be true because it is decided by
                // the write check and the database check.
                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    Toast.makeText(context, context.getResources().getString(R.string.filehelper_no_sd), Toast.LENGTH_LONG).show();
                }
                else {
                    appFolder.mkdirs();
                }

                // The fields are already set when this returns false, so they can change even on
                // failure.
                if (!databaseFile.exists()) {
                    Toast.makeText(context, context.getResources().getString(R.string.filehelper_no_db), Toast.LENGTH_LONG).show();
                    result = false;
                }
            }
            else {
                Toast.makeText(context, context.getResources().getString(R.string.filehelper_no_access), Toast.LENGTH_LONG).show();
                result = false;
            }
        }
        catch (Exception e) {
            // Any exception, such as a missing resource or a security error, turns into toast 87
            // and a false result.
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 87: " + e.toString(), Toast.LENGTH_LONG).show();
            result = false;
        }

        return result;
    }

    /**
     * Asks before overwriting; on OK it copies the chosen file straight over the internal
     * database, without the backup or schema check that importFromUri and verifyAndImport perform.
     */
    public static void importDatabaseFile(final Context context, final String selectedFile){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.filehelper_import_title));
        builder.setMessage(context.getResources().getString(R.string.filehelper_overwrite_warning));
        builder.setPositiveButton(context.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File sd = Environment.getExternalStorageDirectory();

                        if (sd.canWrite()) {
                            File currentDb = getInternalDatabaseFile(context);
                            // The doubled separator is collapsed by java.io.File, giving "Mood
                            // Log/<name>" under the storage root.
                            File importDb = new File(sd, appFolderName + "//" + selectedFile);

                            try {
                                // Creates an empty database file if none exists and does nothing
                                // when one does; a failure here is reported, and the copy below is
                                // still attempted.
                                currentDb.createNewFile();
                            } catch (IOException e) {
                                Toast.makeText(context, context.getResources().getString(R.string.error) + " 257: " + e.toString(), Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }

                            try {
                                FileChannel src = new FileInputStream(importDb).getChannel();
                                // Opening the output stream truncates the current database before
                                // the new bytes are transferred.
                                FileChannel dst = new FileOutputStream(currentDb).getChannel();
                                dst.transferFrom(src, 0, src.size());
                                src.close();
                                dst.close();
                                Toast.makeText(context, context.getResources().getString(R.string.filehelper_import_success), Toast.LENGTH_LONG).show();
                                // the open screen shows the imported data
                                if (context instanceof MainActivity) ((MainActivity) context).reloadScreen();
                            } catch (Exception e) {
                                Toast.makeText(context, context.getResources().getString(R.string.error) + " 280: " + e.toString(), Toast.LENGTH_LONG).show();
                            }


                        }
                        else {
                            Toast.makeText(context, context.getResources().getString(R.string.filehelper_no_access), Toast.LENGTH_LONG).show();
                        }
                    }
                });

        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Returns the path of the app's database file; callers copy from it for backup and share, or
     * over it for import.
     */
    public static File getInternalDatabaseFile(Context context){
        String innerPath = "";
        // From API 28 the path is taken from the open database; older versions build it by hand,
        // e.g. "/data//data//lorlelix.andrew.moodlog//databases//moodLog.adb".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            MoodLogDatabase dbInit = new MoodLogDatabase(context);
            try {
                SQLiteDatabase db = dbInit.getReadableDatabase();
                // Switching off write-ahead logging keeps committed data in the main file rather
                // than a separate log file, which matters because the callers copy only this one
                // file.
                db.disableWriteAheadLogging();

                innerPath = db.getPath();
                // Closing the helper here means the later raw copy does not run against a
                // connection this method left open.
                dbInit.close();
            } catch (SQLiteException e) {
                // a file the helper cannot open, such as a broken import, still has its place
                innerPath = context.getDatabasePath(databaseName).getPath();
            }

        } else {
            innerPath = Environment.getDataDirectory() + "//data//" + packageName + "//databases//" + databaseName;

        }
        File databaseFile = new File(innerPath);
        MoodUtils.log("DROPTEST", "get internal path: " + databaseFile.getAbsolutePath());
        return databaseFile;
    }

    /**
     * Replaces the internal database with the file behind uri and returns true only when the copy
     * worked and the result opens with a current schema. With useContentResolver the bytes are
     * streamed from contentResolver; otherwise uri.getPath() is read as a plain file.
     */
    public static Boolean importFromUri(final Context context, Uri uri, Boolean useContentResolver, ContentResolver contentResolver) {
        Boolean success = true;
        File dst = getInternalDatabaseFile(context);
        // Only read in the non-resolver branch.
        File src = new File(uri.getPath());

        // Opening once creates the database when it is missing, since backupDatabase goes through
        // prepareExternalFile, which fails without an internal database file.
        MoodLogDatabase dbInit = new MoodLogDatabase(context);
        dbInit.open();
        dbInit.close();

        // The backup has to exist before the copy, because the checks below restore from it.
        FileHelper.backupDatabase(context);

        try {
            if (useContentResolver){

                try (InputStream initialStream = contentResolver.openInputStream(uri);
                     FileOutputStream out = new FileOutputStream(dst)) {
                    // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
                    // loop.
                    byte[] buffer = new byte[1024];
                    int read;

                    while((read = initialStream.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    out.close();
                    Toast.makeText(context, context.getResources().getString(R.string.filehelper_import_success), Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    // A failed stream copy sets the result to false but still continues to the
                    // checks below, which restore the backup if the partial file does not open.
                    Toast.makeText(context, context.getResources().getString(R.string.error) + " 131: " + e.toString(), Toast.LENGTH_LONG).show();
                    success = false;
                }
            } else {
                FileChannel dstChannel = new FileOutputStream(dst).getChannel();
                FileChannel srcChannel = new FileInputStream(src).getChannel();
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

                srcChannel.close();
                dstChannel.close();
            }

            try {
                // Throws for a file that is not a database, which the catch below turns into a
                // restore and false.
                checkOpens(dst);
                dbInit.open();
                // The helper's schema check decides whether the copied file can be kept.
                boolean currentVersion = dbInit.isSchemaCurrent();
                String message = context.getResources().getString(R.string.filehelper_import_success);

                if (currentVersion) {

                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    dbInit.close();
                } else {
                    dbInit.close();

                    // The helper is closed before the restore so its connection is not open while
                    // the file is overwritten.
                    FileHelper.restoreBackup(context);
                    success = false;

                    message = context.getResources().getString(R.string.file_helper_invalid_db);

                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                // A copy the helper cannot open is replaced by the backup as well.
                FileHelper.restoreBackup(context);
                success = false;
                Toast.makeText(context, context.getResources().getString(R.string.error) + " 112: " + e.toString(), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            // Failures opening or copying the file land here without a restore; the backup file
            // still holds the previous database.
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 112: " + e.toString(), Toast.LENGTH_LONG).show();
            success = false;

        }

        return success;
    }

    /**
     * Order matters: back up, overwrite, check the schema, and restore the backup on a mismatch.
     * If the file does not open as a database, or the copy itself fails, false is returned without
     * restoring.
     */
    public static boolean verifyAndImport(Context context, String dst){
        // The single backup is overwritten here, before the candidate is even checked.
        FileHelper.backupDatabase(context);
        MoodUtils.log("DROPTEST", "verify step 1: " + dst);
        try {
            // The candidate is checked before anything is copied, so a file that is not a database
            // leaves the internal database untouched.
            checkOpens(new File(dst));
        } catch (SQLiteException e) {
            return false;
        }
        // False here means storage was not writable or the copy threw.
        boolean result = copyToInternalDatabase(context, dst);
        if (!result) return false;
        MoodUtils.log("DROPTEST", "verify step 2: " + dst);

        MoodLogDatabase db = new MoodLogDatabase(context);
        try {
            // If the helper cannot open the copied file, that counts the same as an out-of-date
            // schema.
            db.open();
            result = db.isSchemaCurrent();
        } catch (SQLiteException e) {
            result = false;
        }
        if (!result)
        {
            FileHelper.restoreBackup(context);
        }

        // The helper is closed after any restore, as well as on success.
        db.close();
        MoodUtils.log("DROPTEST", "verify step 4: " + dst);

        return result;
    }

    /**
     * Reads the file's version with an error handler that keeps the file, so that a file that is
     * no database throws here. The helper's own open would delete it and start an empty database.
     */
    private static void checkOpens(File file) {
        // The empty lambda replaces the default error handler, which would delete a corrupt file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY, corrupt -> { });
        try {
            // Reading the version forces SQLite to read the file header, which is the step that
            // throws for a non-database.
            db.getVersion();
        } finally {
            // Closes the connection even when getVersion throws, so no handle stays open on a file
            // that may be overwritten next.
            db.close();
        }
    }

    // Copies the given file over the internal database
    public static boolean copyToInternalDatabase(Context context, String dst){
        // Despite its name, dst is the source path; the destination is always the internal
        // database.
        boolean result = false;
        File sd = Environment.getExternalStorageDirectory();
        // Gated on external storage being writable; without it the method returns false without
        // copying.
        if (sd.canWrite()) {
            File src = new File(dst);
            File internalDb = new File(FileHelper.getInternalDatabaseFile(context).getPath());

            try {
                // Creates an empty target when none exists; a failure is only printed and the copy
                // is still tried.
                internalDb.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                FileChannel chanIn = new FileInputStream(src).getChannel();
                FileChannel chanOut = new FileOutputStream(internalDb).getChannel();
                // The output stream truncated the internal file on open, so the result is exactly
                // the source's bytes.
                chanOut.transferFrom(chanIn, 0, chanIn.size());

                chanIn.close();
                chanOut.close();

                // Set only after both channels closed without an exception; any exception leaves
                // false and is otherwise silent.
                result = true;

            } catch (Exception e) {

            }
        }

        return result;
    }

    /**
     * Copies the single backup file over the internal database; a failed copy is shown in a toast.
     */
    public static void restoreBackup(Context context){

        // Points externalDatabaseFile at the backup; if this returns false, nothing is copied and
        // only its own toast appears.
        if (prepareExternalFile(context, backupRelativePath)) {
            try {
                File db = getInternalDatabaseFile(context);

                FileChannel src = new FileInputStream(externalDatabaseFile).getChannel();
                // Truncates the internal database before the backup's bytes are transferred into
                // it.
                FileChannel dst = new FileOutputStream(db).getChannel();

                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

            } catch (Exception e) {
                Toast.makeText(context, context.getResources().getString(R.string.error) + " 334: \n" + e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Instance method doing the same copy as the first step of shareDatabase, without the share,
     * and reporting its own error 298 when storage is not ready.
     */
    public void saveDatabaseToExternal(Context context){
        if (prepareExternalFile(context, databaseRelativePath)) {

        try {
            File bd = getInternalDatabaseFile(context);

            FileChannel src = new FileInputStream(bd).getChannel();
            FileChannel dst = new FileOutputStream(externalDatabaseFile).getChannel();

            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();

        }
        catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 333: \n" + e.toString(), Toast.LENGTH_LONG).show();

        }
        }
        else {
            Toast.makeText(context, context.getResources().getString(R.string.error) + " 298", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the value in the static field selection.
     */
    public void setSelection(int s){
        selection = s;
    }


}
