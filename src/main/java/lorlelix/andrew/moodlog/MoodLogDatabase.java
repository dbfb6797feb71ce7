package lorlelix.andrew.moodlog;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Wraps the app's SQLite file. open() must be called before any query or insert method, because it
 * is the only place that assigns database.
 */
public class MoodLogDatabase {

    /* Fields */
    private SQLiteDatabase database;
    private DatabaseHelper databaseHelper;

    /**
     * The helper opens this file name, so changing it starts a fresh, empty database instead of
     * reading the old one.
     */
    public static final String databaseName = "moodLog.adb";

    static final String mainLogsTable = "mainLogs";
    static final String idColumn = "_id";
    static final String recordIdColumn = "record_id";

    static final String typeIdColumn = "type_id";
    static final String labelColumn = "label";
    private static final String tagDegreeColumn = "tagDegree";

    static final String startTimeColumn = "start_time";
    static final String durationColumn = "duration";
    static final String severityColumn = "severity";
    static final String positiveColumn = "positive";
    static final String mentalColumn = "mental";
    static final String notesColumn = "notes";
    static final String reliefColumn = "relief";

    static final String tagTypesTable = "tagTypes";
    /**
     * positive and mental are required integers; getLatestTagLabels and getMostFrequentTagLabel
     * select tag types where either column is 0, 1 or 2.
     */
    private static final String tagTypesColumns = " (" + idColumn + " integer primary key autoincrement, "
            + labelColumn + " text not null, " + positiveColumn + " integer not null, "
            + mentalColumn + " integer not null);";
    private static final String createTagTypesTable = "create table " + tagTypesTable + tagTypesColumns;
    public static final String tagLogsTable = "tagLogs";
    private static final String tagLogsColumns = " (" + idColumn + " integer primary key autoincrement, "
            + recordIdColumn + " integer not null, " + typeIdColumn + " integer not null);";
    private static final String createTagLogsTable = "create table " + tagLogsTable + tagLogsColumns;

    public static final String medicationTypesTable = "medicationTypes";
    private static final String medicationTypesColumns = " (" + idColumn + " integer primary key " +
            "autoincrement, " + labelColumn + " text not null);";
    private static final String createMedicationTypesTable = "create table " + medicationTypesTable +
            medicationTypesColumns;

    public static final String medicationLogsTable = "medicationLogs";
    private static final String medicationLogsColumns = " (" + idColumn + " integer primary key " +
            "autoincrement, " + recordIdColumn + " integer not null, " + typeIdColumn + " integer" +
            " " + "not null, " + tagDegreeColumn + " real);";
    private static final String createMedicationLogsTable = "create table " + medicationLogsTable +
            medicationLogsColumns;

    /**
     * markLocalChange stores this text under the current dropbox db version preference in place of
     * a version value.
     */
    public static final String localChangeMarker = "localChange";

    /**
     * These values are the profile ids handled by the switch in getLatestTagLabels and
     * getMostFrequentTagLabel: 0 selects positive=1, 1 selects positive=2, 3 selects mental=1, 4
     * selects mental=2 and 5 selects mental=0.
     */
    static final int positiveCategory = 0;
    static final int negativeCategory = 1;
    static final int mentalCategory = 3;
    static final int physicalCategory = 4;
    static final int otherCategory = 5;

    /**
     * start_time holds epoch milliseconds. notes and relief are the only main log columns that may
     * be null.
     */
    private static final String mainLogsColumns = " (" + idColumn + " integer " + "primary key " +
            "autoincrement, " + startTimeColumn + " long not null, " + durationColumn + " integer " +
            "not null, " + severityColumn + " integer not null, " + notesColumn + " text, " +
            reliefColumn + " integer);";
    private static final String createMainLogsTable = "create table " + mainLogsTable
            + mainLogsColumns;

    private final Context context;

    // SQLite database version
    // MUST BE UPDATED WHEN THE DATABASE SCHEMA IS CHANGED
    private static final int databaseVersion = 1;

    /**
     * Constructs a MoodLogDatabase object
     *
     * @param context the Context
     */
    public MoodLogDatabase(Context context) {
        // Kept for preferences, resource strings and the error toasts shown by insertLog and
        // updateLog.
        this.context = context;
        databaseHelper = new DatabaseHelper(context);
    }

    /**
     * Notifies the app that the SQLite database has undergone a change
     */
    private void markLocalChange() {
        // Runs after every delete, insertLog and updateLog, including ones that changed nothing.
        // insertLabel does not call it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(
                context.getResources().getString(R.string.pref_key_current_dropbox_db_version),
                localChangeMarker).apply();
    }

    /**
     * Inserts the rows into tagLogs for an entry
     *
     * @param tableName the table to insert data into
     */
    private boolean insertTagLinks(String tableName, ArrayList<Integer> chosenIds,
                                   long recordId) {
        // Inserts one row per id and keeps going after a failed insert. It returns false if any
        // insert failed, but rows already written stay. An empty list returns true, and duplicate
        // ids produce duplicate rows.
        boolean retVal = true;
        for (int i = 0; i < chosenIds.size(); i++) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(recordIdColumn, recordId);
            initialValues.put(typeIdColumn, chosenIds.get(i));

            long rowId = database.insert(tableName, null, initialValues);
            if (rowId < 0) retVal = false;
        }
        return retVal;
    }

    /**
     * Each array is {type id, degree}, so it needs at least two elements.
     */
    private boolean insertMedicationLinks(String tableName, ArrayList<Integer[]> chosenIds, long
            recordId) {
        boolean retVal = true;
        for (int i = 0; i < chosenIds.size(); i++) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(recordIdColumn, recordId);
            initialValues.put(typeIdColumn, chosenIds.get(i)[0]); // 0 is type id
            initialValues.put(tagDegreeColumn, chosenIds.get(i)[1]); // 1 is tag degree
            long rowId = database.insert(tableName, null, initialValues);
            if (rowId < 0) retVal = false;
        }
        return retVal;
    }

    /**
     * Checks to see if the database has the latest version of the schema. If not, the onUpgrade
     * method should be overridden to include instructions for updating the schema
     *
     * @return true if the current schema is up to date
     */
    public boolean isSchemaCurrent() {
        // Compiling the SELECT throws when the table or column does not exist, and that is the
        // only thing this check relies on. The database must already be open.
        try {
            database.rawQuery("SELECT " + severityColumn + " FROM " + mainLogsTable, null).close();
            database.rawQuery("SELECT " + positiveColumn + " FROM " + tagTypesTable, null).close();
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Closes the SQLite database
     */
    public void close() {
        databaseHelper.close();
    }

    /**
     * Creates the SQL query parameters for AVG() to filter by the chosen tagTypeIds
     *
     * @param tagTypeIds the ArrayList of ArrayList of category indices to filter by
     * @return String representation of SQL query filter
     */
    String buildTagFilter(ArrayList<ArrayList<Integer>> tagTypeIds) {
        // Index i of the outer list selects the link table through LogTypes.getLogTableName(i).
        // Ids within one subset are OR-ed, and record ids from all subsets are merged without
        // duplicates. The result ends in " AND " so that it can be prefixed to another condition,
        // as queryMainLogsBetween does. Example: [[2, 5]] with matching records 7 and 9 gives
        // "(_id = '7' OR _id = '9') AND ".
        String filter = "", typesFilter = "(";

        ArrayList<Integer> recordIds = new ArrayList<>();

        for (int i = 0; i < tagTypeIds.size(); i++) {
            ArrayList<Integer> currentSubset = tagTypeIds.get(i);
            if (currentSubset.size() > 0) {
                for (int j = 0; j < currentSubset.size(); j++) {
                    // The ids are quoted, but type_id has integer affinity, so SQLite converts '2'
                    // back to 2 and the comparison is numeric.
                    typesFilter += typeIdColumn + " = '" + currentSubset.get(j) + "'";
                    if (j < currentSubset.size() - 1) typesFilter += " OR ";
                    else typesFilter += ")";
                }
                Cursor cursor = database.query(LogTypes.getLogTableName(i), new String[]{
                                recordIdColumn}, typesFilter, null, null, null, null);

                while (cursor.moveToNext()) {
                    // Record ids are narrowed to int and added only once, even when a record
                    // carries several of the chosen tags.
                    if (!recordIds.contains((int) cursor.getLong(0)))
                        recordIds.add((int) cursor.getLong(0));
                }
                cursor.close();
                // Reset so that the next non-empty subset starts its own parenthesised OR list.
                typesFilter = "(";
            }
        }

        // The same builder is reused for the _id list.
        typesFilter = "(";

        for (int i = 0; recordIds.size() > 0 && i < recordIds.size(); i++) {
            typesFilter += idColumn + " = '" + recordIds.get(i) + "'";
            if (i < recordIds.size() - 1) typesFilter += " OR ";
            else typesFilter += ")";
        }

        if (recordIds.size() > 0) filter += typesFilter + " AND ";
        else {
            // When no record matches, or every subset is empty, the filter matches no main log
            // rather than all of them, because autoincrement ids start at 1.
            typesFilter = "(" + idColumn + " = '-1'" + ") AND ";
            filter += typesFilter;
        }
        return filter;
    }

    /**
     * Deletes a row from the SQLite database
     *
     * @param tableName    the table to delete from
     * @param whereClause  the WHERE clause for the SQL query
     * @param whereArgs    the values for the clause's ? marks
     */
    public int delete(String tableName, String whereClause, String... whereArgs) {
        // Marks the change before deleting, whether or not any row matches. The return value is
        // the number of rows removed.
        markLocalChange();
        return database.delete(tableName, whereClause, whereArgs);
    }

    /**
     * Calculates the average severity and returns the result
     *
     * @param query    the query to get average severity for
     * @param toneMode 0 for arithmetic mean, other values will calculate the toned value
     * @return the average severity for the filtered query
     */
    String formatAverageSeverity(String query, int toneMode) {
        // query is a WHERE clause on mainLogs, such as buildTagFilter output followed by a
        // condition. toneMode 0 averages raw severities in SQL. Any other mode maps each severity
        // through MoodUtils.toColorIndexReversed before averaging.
        float average = 0;
        if (toneMode == 0) {
            Cursor cursor = database.query(mainLogsTable, new String[]{
                    "AVG(" + severityColumn + ")"}, query, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                average = cursor.getFloat(0);
            }
            if (cursor != null) cursor.close();
        } else {
            Cursor cursor = database.query(mainLogsTable, new String[]{severityColumn}, query,
                    null, null, null, null);
            if (cursor != null) {
                int toneSum = 0;
                while (cursor.moveToNext()) {
                    toneSum += MoodUtils.toColorIndexReversed(cursor.getInt(0), toneMode);
                }
                average = toneSum / (float) cursor.getCount();
            }
            if (cursor != null) cursor.close();
        }

        // Rounds to one decimal, then drops a zero fraction, so an average of 3.0 prints as "3".
        average = (float) MoodUtils.round(average, 1);
        String retVal = String.valueOf(average);
        if (average % 1 == 0) retVal = String.valueOf((int) average); // remove decimal

        return retVal;
    }

    /**
     * Calculates the average severity for a tag
     *
     * @param context      the Context
     * @param tagTypeIndex the table index of the tag type
     * @param tagId        the id of that tag
     * @param query        the main log column whose values are averaged
     * @return the average severity for that tag
     */
    float averageSeverityForType(Context context, int tagTypeIndex, int tagId, String query) {
        // query names the mainLogs column to average, not a filter. Each link row of the tag adds
        // one tone-mapped value. The tone mode is read from AppPreferences for every row. The result is
        // 0 when the tag has no links.
        float total = 0;
        int count = 0;
        float average = 0;

        Cursor cursor = database.query(LogTypes.getLogTableName(tagTypeIndex), new String[]{
                        recordIdColumn}, typeIdColumn + "=" + tagId, null, null,
                null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Cursor logCursor = database.query(mainLogsTable, new String[]{query},
                        idColumn + "=" + cursor.getLong(0), null, null, null, null);
                if (logCursor != null) {
                    logCursor.moveToFirst();
                    count++;
                    total += MoodUtils.toColorIndexReversed(logCursor.getInt(0), AppPreferences
                            .getMoodScale(context));
                    logCursor.close();
                }
            }
            if (count > 0) average = total / count;
        }

        if (cursor != null) cursor.close();

        return average;
    }

    /**
     * Returns the helper's database directly. It does not touch the database field set by open().
     */
    public SQLiteDatabase getReadableDatabase() {
        return databaseHelper.getReadableDatabase();
    }

    /**
     * Queries a row from the specified table with the specified row index
     *
     * @param tableName the table to query
     * @param rowIndex  the row index to retrieve
     * @return Cursor with queried data
     */
    Cursor queryRowById(String tableName, long rowIndex) {
        // rowIndex is compared with _id, so it is a row id, not a cursor position.
        return database.query(tableName, null, idColumn + "=" + rowIndex, null, null,
                null, null);
    }

    /**
     * Returns the names of tags used most recently
     *
     * @param profileId profile id to retrieve data from
     * @return names of tags used most recently
     */
    String getLatestTagLabels(int profileId) {
        // Profile ids 0 to 5 choose the tag-type filter. Any other id leaves it empty, so every
        // tag type is scanned.
        String tagQuery = "";
        switch (profileId) {
            case 0:
                tagQuery = positiveColumn + "=" + 1;
                break;
            case 1:
                tagQuery = positiveColumn + "=" + 2;
                break;
            case 2:
                tagQuery = positiveColumn + "=" + 0;
                break;
            case 3:
                tagQuery = mentalColumn + "=" + 1;
                break;
            case 4:
                tagQuery = mentalColumn + "=" + 2;
                break;
            case 5:
                tagQuery = mentalColumn + "=" + 0;
                break;
        }
        String labelString = "";
        long latestTimeMillis = 0;
        int latestLogId = 0;
        // Tag types are visited in label order. For each one, every linked main log is checked for
        // its start time.
        Cursor cursor = database.query(tagTypesTable, null, tagQuery, null, null, null,
                labelColumn);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Cursor linkCursor = database.query(tagLogsTable, new String[]{recordIdColumn},
                        typeIdColumn + "=" + cursor.getInt(0), null, null,
                        null, null);
                if (linkCursor != null) {
                    while (linkCursor.moveToNext()) {

                        Cursor logCursor = database.query(mainLogsTable, new String[]{idColumn,
                                        startTimeColumn}, idColumn + "=" + linkCursor.getInt(0), null, null, null,
                                null);

                        if (logCursor != null) {
                            logCursor.moveToFirst();
                            long startTime = logCursor.getLong(1);
                            // labelString is cleared on every later time, and the labels of equal
                            // times are joined with commas, each preceded by a space.
                            if (startTime >= latestTimeMillis) {
                                if (startTime > latestTimeMillis) {
                                    labelString = "";
                                }
                                latestTimeMillis = startTime;
                                latestLogId = logCursor.getInt(0);
                                if (!labelString.equals("")) labelString += ",";
                                labelString += " " + cursor.getString(1);
                            }
                        }
                        if (logCursor != null) logCursor.close();
                    }
                }
                if (linkCursor != null) linkCursor.close();
            }
        }
        if (cursor != null) cursor.close();

        String result = null;
        MoodUtils.log("RETEST", "latestLogID: " + latestLogId);

        // A value of 0 means no tagged log was found, and the method returns null. Example output:
        // " Walk (date of that log)".
        if (latestTimeMillis != 0) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(latestTimeMillis);
            result = labelString + " (" + MoodUtils.getDateFormat(context).format(time.getTime()) +
                    ")";
        }

        return result;
    }

    /**
     * Queries the table of main log data for a specified row
     *
     * @param rowIndex the row in the main log data to query
     * @return Cursor with queried data
     */
    Cursor queryMainLogById(long rowIndex) {
        return database.query(mainLogsTable, null, idColumn + "=" + rowIndex, null,
                null, null, null);
    }

    /**
     * Queries the table of main log data to show logs between specified dates
     *
     * @param startTime the earliest acceptable time
     * @param endTime   the latest acceptable time
     * @param sortBy    whether to sort by severity or time
     * @param query     optional filter prepended to the time range condition
     * @return Cursor with queried data
     */
    Cursor queryMainLogsBetween(long startTime, long endTime, String sortBy, String query) {
        // query is concatenated directly before the time range, so it must be empty or end with "
        // AND ", as buildTagFilter output does. BETWEEN includes both ends. sortBy is the ORDER BY
        // clause.
        String selection = "";
        if (query != null) selection += query;
        selection += "(" + startTimeColumn + " BETWEEN " + startTime + " AND " + endTime + ")";

        return database.query(mainLogsTable, null, selection, null,
                null, null, sortBy);
    }

    /**
     * Calculates most frequently used category/trigger/symptom/physical feeling
     *
     * @param profileIndex the profile index to indicate which type of label to query for
     * @return the most frequently used label
     */
    String getMostFrequentLabel(int profileIndex) {
        // profileIndex picks both the types table and its link table through LogTypes. Labels that
        // tie for the highest count are joined with "\n ". The result is null when no type has
        // been used.
        String mostCommonLabel = null;
        int mostUses = 0;

        Cursor cursor = database.query(LogTypes.getTypeTableName(profileIndex), null, null,
                null, null, null, labelColumn);
        if (cursor != null) {
            while (cursor.moveToNext()) {

                String query = "SELECT COUNT(*) FROM " + LogTypes.getLogTableName(profileIndex)
                        + " WHERE " + typeIdColumn + " = '" + cursor.getInt(0) + "'";
                Cursor c = database.rawQuery(query, null);

                int uses = 0;
                if (c != null) {
                    c.moveToFirst();
                    uses = c.getInt(0);
                    c.close();
                }

                // mostUses starts at 0, so the first used type always replaces the label. Later
                // equal counts append to it instead.
                if (uses != 0 && uses >= mostUses) {
                    Cursor labelCur = database.query(LogTypes.getTypeTableName(profileIndex),
                            new String[]{labelColumn}, idColumn + "=" + cursor.getInt(0), null,
                            null, null, null);
                    labelCur.moveToFirst();
                    if (uses > mostUses) {
                        mostCommonLabel = labelCur.getString(0);
                    } else if (uses == mostUses) {
                        mostCommonLabel += "\n " + labelCur.getString(0);
                    }
                    labelCur.close();
                    mostUses = uses;
                }
            }
        }

        if (cursor != null) cursor.close();

        return mostCommonLabel;
    }

    /**
     * Calculates most frequently used tag
     *
     * @param profileId the profile id
     * @return the most frequently used tag
     */
    String getMostFrequentTagLabel(int profileId) {
        // Uses the same profile-to-filter mapping as getLatestTagLabels, but counts uses in
        // tagLogs. Ties are joined with "\n ", and the result is null when no tag of that profile
        // is used.
        String mostCommonLabel = null;
        int mostUses = 0;

        String queryToGetTagTypes = "";
        switch (profileId) {
            case 0:
                queryToGetTagTypes = positiveColumn + "=" + 1;
                break;
            case 1:
                queryToGetTagTypes = positiveColumn + "=" + 2;
                break;
            case 2:
                queryToGetTagTypes = positiveColumn + "=" + 0;
                break;
            case 3:
                queryToGetTagTypes = mentalColumn + "=" + 1;
                break;
            case 4:
                queryToGetTagTypes = mentalColumn + "=" + 2;
                break;
            case 5:
                queryToGetTagTypes = mentalColumn + "=" + 0;
                break;
        }

        Cursor cursor = database.query(tagTypesTable, null, queryToGetTagTypes,
                null, null, null, labelColumn);
        if (cursor != null) {
            MoodUtils.log("NTTEST", "taglabels not null");
            while (cursor.moveToNext()) {

                String query = "SELECT COUNT(*) FROM " + tagLogsTable + " WHERE " + typeIdColumn
                        + " = '" + cursor.getInt(0) + "'";
                int uses;
                Cursor cur = database.rawQuery(query, null);

                if (cur != null) {
                    cur.moveToFirst();
                    uses = cur.getInt(0);
                    cur.close();
                } else uses = 0;

                if (uses != 0 && uses >= mostUses) {
                    Cursor labelCur = database.query(tagTypesTable, new String[]{labelColumn},
                            idColumn + "=" + cursor.getInt(0), null, null, null, null);
                    labelCur.moveToFirst();
                    if (uses > mostUses) {
                        mostCommonLabel = labelCur.getString(0);
                    } else if (uses == mostUses) {
                        mostCommonLabel += "\n " + labelCur.getString(0);
                    }
                    labelCur.close();
                    mostUses = uses;
                }
            }
        }

        if (cursor != null) cursor.close();

        return mostCommonLabel;
    }

    /**
     * Gets the time of the most recent log
     *
     * @return the time of the most recent log
     */
    long getLatestLogTime() {
        // Returns the largest start_time in epoch milliseconds across all main logs.
        long latest = 0;

        Cursor cursor = database.query(mainLogsTable, new String[]{"MAX(" + startTimeColumn + "" +
                ")"}, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            latest = cursor.getLong(0);
        }

        if (cursor != null) cursor.close();

        return latest;
    }

    /**
     * Gets the time that a tag was most recently used
     *
     * @param tagTypeIndex the table index of the tag types
     * @param tagId        the id of that tag
     * @return the most recent use of that tag
     */
    long getLatestTimeForType(int tagTypeIndex, int tagId) {
        // Returns the newest start time among logs linked to the tag, or 0 when the tag has no
        // links.
        long latest = 0;

        Cursor cursor = database.query(LogTypes.getLogTableName(tagTypeIndex), new String[]
                        {recordIdColumn}, typeIdColumn + "=" + tagId, null, null,
                null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Cursor logCursor = database.query(mainLogsTable, new String[]{startTimeColumn},
                        idColumn + "=" + cursor.getLong(0), null, null, null, null);
                if (logCursor != null) {
                    logCursor.moveToFirst();
                    long startTime = logCursor.getLong(0);
                    if (startTime > latest) latest = startTime;
                }
                if (logCursor != null) logCursor.close();
            }
        }
        if (cursor != null) cursor.close();

        return latest;
    }

    /**
     * Returns every link row in the given link table that points at the main log logId.
     */
    Cursor queryRecordsByLogId(String tagLogTableName, long logId) {
        return database.query(tagLogTableName, null, recordIdColumn + "=" + logId, null,
                null, null, null);
    }

    /**
     * Gets a label value for a specified row in one of the *Types tables
     *
     * @param subsetId  the profile id
     * @param rowId     the row index to get the label for
     * @return the label for the specified row
     */
    String getLabelById(int subsetId, long rowId) {
        // subsetId selects the types table through LogTypes. An id with no matching row yields an
        // empty string.
        Cursor cursor = database.query(LogTypes.getTypeTableName(subsetId), new String[]{labelColumn},
                idColumn + "=" + rowId, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            } else return "";
        } finally {
            cursor.close();
        }
    }

    /**
     * Queries all labels of a table
     *
     * @return all labels of the table
     */
    Cursor queryAllLabels(String tableName) {
        // Returns the rows sorted by label.
        return database.query(tableName, null, null, null, null, null, labelColumn);
    }

    /**
     * Returns the number of main logs in the database
     *
     * @return the number of main logs
     */
    public int countMainLogs() {
        String query = "SELECT COUNT(*) FROM " + mainLogsTable;
        Cursor cursor = database.rawQuery(query, null);
        int mainLogCount = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            mainLogCount = cursor.getInt(0);
        }
        if (cursor != null) cursor.close();
        return mainLogCount;
    }

    /**
     * Returns the number of entries associated with a tag
     *
     * @param tagTypeId the tag id to check
     * @return the number of entries associated with it
     */
    long countTypeUses(int categoryIndex, int tagTypeId) {
        // categoryIndex selects the link table through LogTypes.getLogTableName. The quoted id
        // still matches numerically because type_id has integer affinity.
        long typeUses = 0;
        String query = "SELECT COUNT(*) FROM " + LogTypes.getLogTableName(categoryIndex)
                + " WHERE " + typeIdColumn + " = '" + tagTypeId + "'";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToFirst();
            typeUses = cursor.getLong(0);
        }
        if (cursor != null) cursor.close();
        return typeUses;
    }

    /**
     * Inserts a new log entry into the SQLite database
     *
     * @param startTime           the start time for the entry
     * @param duration            the duration
     * @param severity            the severity rating
     * @param chosenCategories    the selected categories
     * @param chosenMedications   the selected medications with their degrees
     * @param notes               the optional text notes
     * @param severeOutcome       the relief value
     * @return success/failure
     */
    public boolean insertLog(long startTime, int duration, int severity,
                             ArrayList<Integer> chosenCategories, ArrayList<Integer[]> chosenMedications,
                             String notes, int severeOutcome) {
        // The main row is inserted first because its new rowId becomes record_id in every link
        // row. A null list skips that kind of link. The method returns true only when the main row
        // and all links were written. Link rows written before a failure are kept.
        ContentValues initialValues = new ContentValues();
        initialValues.put(startTimeColumn, startTime);
        initialValues.put(durationColumn, duration);
        initialValues.put(severityColumn, severity);
        initialValues.put(notesColumn, notes);
        initialValues.put(reliefColumn, severeOutcome);

        // Insert it into the database.
        long rowId = database.insert(mainLogsTable, null, initialValues);

        boolean success = false;

        if (rowId != -1) {
            // Success!
            boolean tagsSaved;
            if (chosenCategories != null && !insertTagLinks(tagLogsTable, chosenCategories, rowId)) {
                Toast.makeText(context, "Error saving tag data", Toast.LENGTH_LONG).show();
                tagsSaved = false;
            } else {
                tagsSaved = true;
            }
            if (chosenMedications != null
                    && !insertMedicationLinks(medicationLogsTable, chosenMedications, rowId)) {
                Toast.makeText(context, "Error saving medication data", Toast.LENGTH_LONG).show();
            } else {
                success = tagsSaved;
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.error_saving),
                    Toast.LENGTH_LONG).show();
        }

        // Marked even when the main insert failed.
        markLocalChange();
        return success;
    }

    /**
     * Inserts a new label into one of the associated tables
     *
     * @param tableName the table to insert the label into
     * @param label     the label
     * @return the row index, -1 if failure
     */
    public long insertLabel(String tableName, String label) {
        // Only label is set, so this works only for tables whose other columns accept null. A
        // tagTypes row needs positive and mental, and without them the insert returns -1.
        ContentValues initialValues = new ContentValues();
        initialValues.put(labelColumn, label);
        return database.insert(tableName, null, initialValues);
    }

    /**
     * Opens the SQLite database, creating one if it does not exist
     *
     * @return an SQLite database
     * @throws SQLException if the database could be neither found nor created
     */
    public MoodLogDatabase open() throws SQLException {
        // The first call creates the file and runs DatabaseHelper.onCreate.
        database = databaseHelper.getWritableDatabase();
        return this;
    }

    /**
     * The main row is updated in place, and its links are then replaced wholesale. A null list
     * removes that kind of link without adding new ones.
     */
    public boolean updateLog(long rowId, long startTime, int duration, int severity,
                             ArrayList<Integer> chosenTagIds,
                             ArrayList<Integer[]> chosenMedications,
                             String notes, int severeOutcome) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(startTimeColumn, startTime);
        updateValues.put(durationColumn, duration);
        updateValues.put(severityColumn, severity);
        updateValues.put(notesColumn, notes);
        updateValues.put(reliefColumn, severeOutcome);

        // Update the row in the database
        long success = database.update(mainLogsTable, updateValues, idColumn + "=" + rowId, null);

        boolean allQueriesSuccessful = false;

        if (success > 0) {
            // Old links are deleted before the new ones are inserted, so deselected tags and
            // medications do not remain. Each delete also marks a local change.
            delete(tagLogsTable, recordIdColumn + "=" + rowId);
            delete(medicationLogsTable, recordIdColumn + "=" + rowId);
            // Success!
            boolean tagsSaved;
            if (chosenTagIds != null && !insertTagLinks(tagLogsTable, chosenTagIds, rowId)) {
                Toast.makeText(context, "Error saving category data", Toast.LENGTH_LONG).show();
                tagsSaved = false;
            } else {
                tagsSaved = true;
            }
            if (chosenMedications != null
                    && !insertMedicationLinks(medicationLogsTable, chosenMedications, rowId)) {
                Toast.makeText(context, "Error saving medication data",
                        Toast.LENGTH_LONG).show();
            } else {
                allQueriesSuccessful = tagsSaved;
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.error_updating),
                    Toast.LENGTH_LONG).show();
        }

        markLocalChange();
        return allQueriesSuccessful;
    }

    /**
     * Helper class for opening (or creating if needed) the SQLite database
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Creates a new DatabaseHelper object
         *
         * @param context the Context
         */
        DatabaseHelper(Context context) {
            // The version passed here decides whether onUpgrade or onDowngrade runs on an existing
            // file. onCreate runs only when the file does not exist yet.
            super(context, databaseName, null, databaseVersion);
        }

        /**
         * Creates the necessary tables if they do not exist
         *
         * @param db the newly created database instance
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // There are no foreign keys, so the order of these statements does not matter.
            db.execSQL(createMainLogsTable);
            db.execSQL(createTagTypesTable);
            db.execSQL(createTagLogsTable);
            db.execSQL(createMedicationTypesTable);
            db.execSQL(createMedicationLogsTable);
        }

        /**
         * Instructions for upgrading the database
         *
         * @param db         the SQLite database
         * @param oldVersion the current version
         * @param newVersion the latest version
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Instructions for downgrading the database
         *
         * @param db         the SQLite database
         * @param oldVersion the current version
         * @param newVersion the older version
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int
                newVersion) {
        }
    }
}
