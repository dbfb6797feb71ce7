package lorlelix.andrew.moodlog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the label tables and the main log table to the lists and the seeding code. A label URI
 * is tagTypeTableUri + "/" + table name. A delete takes the bare row id as its selection and also
 * removes the links to that row. Every change notifies the URI, and every query watches it.
 */
public class TagListProvider extends ContentProvider {

    static final String authority = "lorlelix.andrew.moodlog.TagListProvider";
    static final Uri tagTypeTableUri = Uri.parse("content://" + authority + "/types");
    static final Uri mainTableUri = Uri.parse("content://" + authority + "/"
            + MoodLogDatabase.mainLogsTable);

    private MoodLogDatabase database;

    @Override
    public boolean onCreate() {
        database = new MoodLogDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        database.open();
        Cursor cursor = database.getReadableDatabase().query(uri.getLastPathSegment(),
                projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        database.open();
        long rowId = database.getReadableDatabase().insert(uri.getLastPathSegment(), null, values);
        if (rowId < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        database.open();
        int count = database.getReadableDatabase().update(uri.getLastPathSegment(), values,
                selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        database.open();
        String table = uri.getLastPathSegment();
        int count = database.delete(table, MoodLogDatabase.idColumn + "=?", selection);
        if (MoodLogDatabase.mainLogsTable.equals(table)) {
            database.delete(MoodLogDatabase.tagLogsTable, MoodLogDatabase.recordIdColumn + "=?",
                    selection);
            database.delete(MoodLogDatabase.medicationLogsTable,
                    MoodLogDatabase.recordIdColumn + "=?", selection);
        } else {
            database.delete(LogTypes.getLogTableName(LogTypes.typeIdForName(table)),
                    MoodLogDatabase.typeIdColumn + "=?", selection);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
