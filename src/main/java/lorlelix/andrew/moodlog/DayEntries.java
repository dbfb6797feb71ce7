/*
 * Collects the mood log entries for one calendar day and feeds them to a list adapter. A caller
 * builds it with the day's date and a note filter, registers a BaseAdapter through setAdapter,
 * then calls loadEntries. An AsyncTask queries the database for that day's range on a background
 * thread and appends Entry objects to the shared entries list, then tells the adapter to redraw on
 * the main thread. Entries can also be appended directly with addEntry.
 */
package lorlelix.andrew.moodlog;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.Time;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Represents all Entry objects for a given day
 */
@SuppressWarnings("WeakerAccess")
public class DayEntries {

    private BaseAdapter adapter;
    private ArrayList<Entry> entries = new ArrayList<>();
    private int day;
    private int index;
    private int month;
    private int year;
    Context context;

    /**
     * Passed unchanged to the database query as the note filter; the constructor overwrites this
     * empty default.
     */
    private String filter = "";

    @SuppressWarnings({"FieldCanBeLocal","unused"})
    private int julianDay;

    /**
     * @param context context
     * @param day day
     * @param year year
     * @param month month
     * @param filter note filter
     */
    DayEntries(Context context, int day, int year, int month, String filter) {
        this.filter = filter;
        this.day = day;
        this.year = year;
        this.month = month;
        this.context = context;

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month-1, day);

        // set to last day of month
        calendar.set(year, month, calendar.getActualMaximum(Calendar.DATE));

        TimeZone timeZone = TimeZone.getDefault();
        int offset = timeZone.getOffset(calendar.getTimeInMillis());

        // Converts the calendar's instant to a Julian day number, passing the default time zone's
        // offset at that instant converted from milliseconds to seconds, the unit
        // Time.getJulianDay takes for its offset.
        julianDay = Time.getJulianDay(calendar.getTimeInMillis(),
                TimeUnit.MILLISECONDS.toSeconds(offset));
    }

    public void addEntry(Entry entry) {
        entries.add(entry);
    }

    public int getDay() {
        return day;
    }

    public ArrayList<Entry> getEntries() {
        return entries;
    }

    public int getMonth() {
        return month;
    }

    int getEntryCount() {
        return entries.size();
    }

    /**
     * Each element is the entry's mood, one per entry in list order.
     */
    ArrayList<Integer> getEntryMoods() {
        ArrayList<Integer> ids = new ArrayList<>(entries.size());

        for (Entry entry: entries) {
            ids.add(entry.getMood());
        }

        return ids;
    }

    public int getIndex() {
        return index;
    }

    int getYear() {
        return year;
    }

    void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /**
     * Stores the caller's index, then starts the background load; new entries are appended to the
     * existing list, which is not cleared first. setAdapter must have been called before the task
     * finishes, because onPostExecute uses the adapter without a null check.
     */
    void loadEntries(int index) {
        this.index = index;
        new LoadTask().execute();
    }

    /**
     * Loads all entries for the day from the database, then notifies the adapter.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... values) {
            MoodLogDatabase db = new MoodLogDatabase(context);
            db.open();

            // Builds the query range from the stored year, month and day: start is that day at
            // 00:00:00, and the end, reached by reusing the same calendar, is 23:59:59 of the same
            // day.
            Calendar c = Calendar.getInstance();
            c.set(year, month, day);

            c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));
            c.set(Calendar.SECOND, c.getMinimum(Calendar.SECOND));
            long start = c.getTimeInMillis();

            c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
            c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));

            Cursor cursor = db.queryMainLogsBetween(start, c.getTimeInMillis(),
                    "start_time", filter);

            // With no cursor the database is still closed and the task returns normally, so
            // onPostExecute still notifies the adapter, with no new entries.
            if (cursor == null) {
                db.close();
                return null;
            }

            if (cursor.moveToFirst()) {
                do {
                    // Reads columns by position: 0 is the id, 1 the time, 3 the mood, 4 the note
                    // and 5 the sleep value; column 2 is not read.
                    Entry entry = new Entry(cursor.getInt(0), cursor.getLong(1));
                    entry.setMood(cursor.getInt(3));
                    entry.setNote(cursor.getString(4));
                    entry.setSleep(cursor.getInt(5));

                    entries.add(entry);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground has returned, so the adapter sees the
            // list only once all appends are done.
            adapter.notifyDataSetChanged();
        }
    }
}
