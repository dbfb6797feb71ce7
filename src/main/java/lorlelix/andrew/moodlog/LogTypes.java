package lorlelix.andrew.moodlog;

import android.content.Context;

/**
 * Maps a log type id to its tables and display name. Type 0 is the tags and type 4 the
 * medications, the two kinds of label the schema has.
 */
class LogTypes {

    static final int tagType = 0;
    static final int medicationType = 4;

    /**
     * Returns the table holding the labels of the type, or null for an unknown id.
     */
    static String getTypeTableName(int typeId) {
        switch (typeId) {
            case tagType:
                return MoodLogDatabase.tagTypesTable;
            case medicationType:
                return MoodLogDatabase.medicationTypesTable;
            default:
                return null;
        }
    }

    /**
     * Returns the table linking main logs to labels of the type, or null for an unknown id.
     */
    static String getLogTableName(int typeId) {
        switch (typeId) {
            case tagType:
                return MoodLogDatabase.tagLogsTable;
            case medicationType:
                return MoodLogDatabase.medicationLogsTable;
            default:
                return null;
        }
    }

    /**
     * Returns the display name of the type, or an empty string for an unknown id.
     */
    static String getTypeLabel(int typeId, Context context) {
        switch (typeId) {
            case tagType:
                return context.getString(R.string.tag);
            case medicationType:
                return context.getString(R.string.medication);
            default:
                return "";
        }
    }

    /**
     * Returns the type id of a types table name, or -1 for any other name.
     */
    static int typeIdForName(String tableName) {
        if (MoodLogDatabase.tagTypesTable.equals(tableName)) {
            return tagType;
        } else if (MoodLogDatabase.medicationTypesTable.equals(tableName)) {
            return medicationType;
        }
        return -1;
    }
}
