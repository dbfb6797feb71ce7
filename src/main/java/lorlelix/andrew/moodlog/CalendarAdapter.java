/*
 * Builds the cells of a month grid: seven weekday header cells, then leading blanks, then one
 * DayEntries per day of the month. The constructor moves the passed Calendar to day 1 and reads
 * the first-day-of-week preference. It then schedules populateDays 300 ms later on a Handler, so
 * cells stays empty until that runs. getView inflates header views for positions 0 to 6 and day
 * views for the rest. Each day that has entries is colored by the rounded average of its moods'
 * color indexes.
 */
package lorlelix.andrew.moodlog;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CalendarAdapter extends BaseAdapter {
    /**
     * Shared with the caller and changed in place: the constructor sets its day to 1, and
     * getPreviousMonth can change its year.
     */
    private Calendar calendar;
    Context context;
    /**
     * Grid cells after the header row: blank DayEntries with day 0 come first, then one per day,
     * and getView reads index position - 7.
     */
    private ArrayList<DayEntries> cells = new ArrayList<>();
    private String category;
    /**
     * Mood color table, loaded by colorFor on first use and then kept for the adapter's lifetime.
     */
    private int[] dayColors;
    /**
     * Static, so each new adapter overwrites the value seen by every instance. Holds the
     * preference value minus one, on the scale where Sunday is 0, the same scale as fieldDayOfWeek
     * in populateDays.
     */
    private static int firstDayOfWeek;


    CalendarAdapter(Context context, Calendar calendar, String category)
    {

        this.calendar = calendar;
        this.context = context;
        this.category = category;
        // Day 1 makes DAY_OF_WEEK in populateDays give the weekday on which the month starts.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        dayColors = null;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string. When it is missing, the fallback "0" gives -1
        // here.
        firstDayOfWeek = Integer.parseInt(sharedPrefs.getString(context.getString(R.string.pref_key_first_day_of_week), "0")) -1;

            // Cells are filled 300 ms later on the thread that built the adapter, not inside the
            // constructor.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    populateDays();
                }
            }, 300);

    }

    /**
     * Looks up a color by index, fetching the table from MoodUtils once and reusing it afterwards.
     */
    private int colorFor(final int color){
        if(dayColors == null) {
            dayColors = MoodUtils.getMoodColors(context);
        }
        // The argument is an index into the table, not a color value.
        return dayColors[color];
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setCircleBackground(final View circleView, final GradientDrawable backgroundCircle, int color) {
        // setBackground needs API 16, so older versions get a flat color instead of the circle
        // drawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            circleView.setBackground(backgroundCircle);
        }else{
            circleView.setBackgroundColor(color);
        }
    }
    public int getMonth(){
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Returns the index of the month before the calendar's month, wrapping 0 to 11. When the
     * calendar sits in its first month, its year is also moved back one, while its month field is
     * left unchanged.
     */
    public int getPreviousMonth(){
        if(calendar.get(Calendar.MONTH) == calendar.getActualMinimum(Calendar.MONTH)) {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
        }
        int month = calendar.get(Calendar.MONTH);
        if(month == 0)
        {
            month = 11;
        }else{
            month--;
        }
        return month;
    }

    void populateDays() {
        cells.clear();
       //use the weekday of the first day of the month to determine whether blanks are needed
        int fieldDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)-1;

        // Blanks shift day 1 under its weekday column. With firstDayOfWeek 1 (Monday), a month
        // starting on Wednesday (3) gives 2 blanks, and one starting on Sunday (0) gives 7 - 1 =
        // 6.
        int numberOfBlanks = Math.abs(firstDayOfWeek - fieldDayOfWeek);
        if (fieldDayOfWeek < firstDayOfWeek) {
            numberOfBlanks = 7 - numberOfBlanks;
        }
        // A count of 7 would be a full row of blanks, so it becomes 0.
        if(numberOfBlanks == 7) numberOfBlanks = 0;

        for (int i = 0; i < numberOfBlanks; i++) {
            // Day 0 marks a blank cell, and getView hides its layout.
            DayEntries blankDay = new DayEntries(context,0,0,0,category);
            cells.add(blankDay);
        }

        //get actual number of days for current month
        int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        TimeZone tz = TimeZone.getDefault();
        for (int day = 1; day <= actualMaximum; day++) {
            DayEntries dayEntries = new DayEntries(context, day, year, month,category);
            // c keeps the current time of day, and only the date is replaced. The Julian day uses
            // the default zone's offset at that instant.
            Calendar c = Calendar.getInstance();
            c.set(year,month,day);

            int julianDay = Time.getJulianDay(c.getTimeInMillis(), TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(c.getTimeInMillis())));
            // The adapter is handed to each DayEntries before loadEntries runs.
            dayEntries.setAdapter(this);
            dayEntries.loadEntries(julianDay);
            cells.add(dayEntries);
        }
    }

    @Override
    public int getCount() {
        // Seven extra positions hold the weekday header row ahead of the cells.
        return cells.size() + 7;
    }

    @Override
    public Object getItem(int position) {
        return cells.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;
        if(position < 7 && position >= 0)
        {
            v = inflater.inflate(R.layout.calendar_day_of_week, null);
            TextView dayOfWeek = v.findViewById(R.id.textView_day);
            //check firstDayOFWeek to choose correct order

            Calendar c = Calendar.getInstance();


            // "E" gives the abbreviated weekday name in the default locale. c keeps the current
            // week, and only its weekday field is replaced below.
            DateFormat formatter = new SimpleDateFormat("E", Locale.getDefault());

            // Positions 0 to 5 set DAY_OF_WEEK to firstDayOfWeek + position + 1, and position 6
            // sets it to firstDayOfWeek. With firstDayOfWeek 1 this gives Monday (2) through
            // Saturday (7), then Sunday (1).
            if(position == 0)
            {
                c.set(Calendar.DAY_OF_WEEK, firstDayOfWeek + 1);
                dayOfWeek.setText(formatter.format(c.getTime()));
            }
            else if(position == 1)
            {
                c.set(Calendar.DAY_OF_WEEK, firstDayOfWeek + 2);
                dayOfWeek.setText(formatter.format(c.getTime()));
            }
            else if(position == 2)
            {
                c.set(Calendar.DAY_OF_WEEK, firstDayOfWeek + 3);
                dayOfWeek.setText(formatter.format(c.getTime()));
            }
            else if(position == 3)
            {
                c.set(Calendar.DAY_OF_WEEK, firstDayOfWeek + 4);
                dayOfWeek.setText(formatter.format(c.getTime()));
            }
            else if(position == 4)
            {
                c.set(Calendar.DAY_OF_WEEK, firstDayOfWeek + 5);
                dayOfWeek.setText(formatter.format(c.getTime()));
            }
            else if(position == 5)
            {
                c.set(Calendar.DAY_OF_WEEK, firstDayOfWeek + 6);
                dayOfWeek.setText(formatter.format(c.getTime()));
            }
            else if(position == 6)
            {
                c.set(Calendar.DAY_OF_WEEK, firstDayOfWeek + 0);
                dayOfWeek.setText(formatter.format(c.getTime()));
            }
        }
        else {
            v = inflater.inflate(R.layout.calendar_day_view, null);
            TextView day = v.findViewById(R.id.textView_day);
            final RelativeLayout rl = v.findViewById(R.id.rl);
            TextView numberOfEntries = v.findViewById(R.id.textView_numOfHeadaches);
            //put entries into display variables

            final DayEntries entries = cells.get(position - 7);
            // Only days with entries get a colored circle. Blank cells and days without entries
            // keep the layout's default look.
            if (entries.getEntryCount() > 0) {

                // The day view's id becomes its index in cells.
                day.setId(position -7);
                ArrayList<Integer> entryMoods = entries.getEntryMoods();

                int colorIndex = 0;
                day.setTextColor(context.getResources().getColor(R.color.circle_text));
                // With several entries, the reversed color indexes are summed and averaged:
                // indexes 1 and 4 give 2.5, which MoodUtils.round rounds to zero places. The entry
                // count is shown only in this case.
                if (entryMoods.size() > 1) {

                    for(int i = 0; entryMoods.size() > i;i++)
                    {

                        colorIndex += MoodUtils.toColorIndexReversed(entryMoods.get(i), AppPreferences.getMoodScale(context));
                    }
                    colorIndex = (int)MoodUtils.round(((double)colorIndex / (double)entryMoods.size()),0);
                    numberOfEntries.setText(String.valueOf(entryMoods.size()));

                } else {
                    // A single entry uses its own color index directly.
                    colorIndex = MoodUtils.toColorIndexReversed(entryMoods.get(0), AppPreferences.getMoodScale(context));
                }
                int color = colorFor(colorIndex);
                final GradientDrawable backgroundCircle = (GradientDrawable) context.getResources().getDrawable(R.drawable.selection_circle);
                if (backgroundCircle != null) {
                    // mutate gives this view its own drawable state, so recoloring it does not
                    // change other views that use selection_circle.
                    backgroundCircle.mutate();
                    backgroundCircle.setColor(color);
                }
                setCircleBackground(day,backgroundCircle, color);


            }

            // Blank cells hide the whole layout, and only real days show their number.
            if (entries.getDay() == 0) {
                rl.setVisibility(View.GONE);
            } else {
                day.setText(String.valueOf(entries.getDay()));


            }
        }
        return v;
    }

    private class ViewLoadTask extends AsyncTask<Object,Void,View>{

        @Override
        protected View doInBackground(Object... params) {
            View theView = (View)params[0];
            int position = (Integer)params[1];

            return theView;
        }

        @Override
        protected void onPostExecute(View theView) {

        }
    }
}
