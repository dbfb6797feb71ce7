/*
 * Exercises TagListProvider through a ContentResolver and checks its results against the database
 * read directly through MoodLogDatabase. setUp registers the provider under its authority and
 * opens a database on the same application. Rows the provider writes are therefore visible to
 * direct queries, and logs added with insertLog are visible to the provider. Table URIs are formed
 * by appending a type table name to tagTypeTableUri. A last test checks that LogTypes maps type
 * ids to table names and back.
 */
package lorlelix.andrew.moodlog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TagListProviderTest {

    /**
     * Both paths sit below tagTypeTableUri, the base URI the observer in the delete test watches.
     */
    private final Uri tags = Uri.parse(TagListProvider.tagTypeTableUri + "/tagTypes");
    private final Uri medications = Uri.parse(TagListProvider.tagTypeTableUri + "/medicationTypes");
    private ContentResolver resolver;
    private MoodLogDatabase db;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(TagListProvider.class, TagListProvider.authority);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        db = new MoodLogDatabase(RuntimeEnvironment.getApplication());
        db.open();
    }

    /**
     * Returns the new row id, parsed from the last segment of the URI the provider returns.
     */
    private long insertTag(String label, int positive, int mental) {
        ContentValues values = new ContentValues();
        values.put("label", label);
        values.put("positive", positive);
        values.put("mental", mental);
        return Long.parseLong(resolver.insert(tags, values).getLastPathSegment());
    }

    /**
     * Counts the rows that match a raw selection; the cursor is closed so that repeated calls
     * leave none open.
     */
    private int count(String table, String selection) {
        Cursor cursor = db.getReadableDatabase().query(table, null, selection, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void insertUpdateAndQueryAsTheListsDo() {
        // Calm is stored with positive and mental 1 and Tired with 2, so only Calm matches the
        // later positive = '1' query.
        long calm = insertTag("Calm", 1, 1);
        insertTag("Tired", 2, 2);
        ContentValues medication = new ContentValues();
        medication.put("label", "Aspirin");
        // The medication table starts empty, so its first insert gets id 1 and the returned URI is
        // the table URI plus /1; a row with only a label is accepted.
        assertEquals(medications + "/1", resolver.insert(medications, medication).toString());

        ContentValues rename = new ContentValues();
        rename.put("label", "Relaxed");
        // The selection is used as a where clause, and exactly one row changes.
        assertEquals(1, resolver.update(tags, rename, "_id=" + calm, null));

        // The selection and sort order are the ones the list screens send, sorted by label.
        Cursor positive = resolver.query(tags, new String[]{"_id", "label"},
                "(_id NOTNULL) AND (_id != '' ) AND positive = '1'", null, "label");
        assertEquals(1, positive.getCount());
        positive.moveToFirst();
        assertEquals("Relaxed", positive.getString(1));

        // a tag row without its positive and mental values is refused
        ContentValues bare = new ContentValues();
        bare.put("label", "Bare");
        // The refusal shows as a null URI rather than an exception.
        assertNull(resolver.insert(tags, bare));
    }

    @Test
    public void deletesTakeTheirLinksAndNotify() {
        long calm = insertTag("Calm", 1, 1);
        long tired = insertTag("Tired", 2, 2);
        // Calm is linked to log 1 and Tired to logs 1 and 2, so Tired has two tagLogs rows and
        // Calm has one.
        db.insertLog(1000, 0, 7, new ArrayList<>(Arrays.asList((int) calm, (int) tired)), null, "a", 0);
        db.insertLog(2000, 0, 3, new ArrayList<>(Arrays.asList((int) tired)), null, "b", 0);

        final ArrayList<Uri> changes = new ArrayList<>();
        // Registered with descendants set to true on the base URI, so a change to any table URI
        // below it is reported.
        resolver.registerContentObserver(TagListProvider.tagTypeTableUri, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });

        // Here the selection string is the bare row id, not a where clause; deleting the tag also
        // removes its links but keeps other tags' links.
        assertEquals(1, resolver.delete(tags, "" + tired, null));
        assertEquals(0, count(MoodLogDatabase.tagLogsTable, "type_id=" + tired));
        assertEquals(1, count(MoodLogDatabase.tagLogsTable, "type_id=" + calm));
        assertTrue(changes.contains(tags));

        // Deleting main log 1 removes its tag links and keeps log 2; a second delete of the same
        // id finds nothing and returns 0.
        assertEquals(1, resolver.delete(TagListProvider.mainTableUri, "1", null));
        assertEquals(0, count(MoodLogDatabase.tagLogsTable, "record_id=1"));
        assertEquals(1, db.countMainLogs());
        assertEquals(0, resolver.delete(TagListProvider.mainTableUri, "1", null));
    }

    @Test
    public void logTypesMapBothWays() {
        // Type id 0 maps to the tag tables and 4 to the medication tables; typeIdForName returns
        // -1 for a name that is no type table, such as mainLogs.
        assertEquals("tagTypes", LogTypes.getTypeTableName(0));
        assertEquals("medicationTypes", LogTypes.getTypeTableName(4));
        assertEquals("tagLogs", LogTypes.getLogTableName(0));
        assertEquals("medicationLogs", LogTypes.getLogTableName(4));
        assertEquals(0, LogTypes.typeIdForName("tagTypes"));
        assertEquals(4, LogTypes.typeIdForName("medicationTypes"));
        assertEquals(-1, LogTypes.typeIdForName("mainLogs"));
        assertEquals("Medication", LogTypes.getTypeLabel(4, RuntimeEnvironment.getApplication()));
    }
}
