/*
 * Holds one logged mood entry as plain fields. The id and the time in epoch milliseconds are fixed
 * by the constructor, and every other attribute is filled in afterward through setters, as
 * DayEntries does for mood, note and sleep from a database row. Attributes never set keep Java
 * defaults: 0 for numbers and null for strings.
 */
package lorlelix.andrew.moodlog;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Represents a MainLog entry and all of its extended attributes
 */
public class Entry {
    private int id;
    private long time;
    private int mood;
    private int activity;
    private int sleep;
    private String note;
    private String comment;
    private String tags;
    private String label;
    private int factor;

    Entry(int id, long time) {
        this.id = id;
        this.time = time;
    }

    public int getFactor() {
        return factor;
    }

    public String getComment() {
        return comment;
    }

    public int getActivity() {
        return activity;
    }

    long getTime() {
        return time;
    }

    long getId() {
        return id;
    }

    public String getTags() {
        return tags;
    }

    public String getNote() {
        return note;
    }

    public int getSleep() {
        return sleep;
    }

    int getMood() {
        return mood;
    }

    /**
     * Returns the time of this entry
     * @param pattern time format
     * @return time
     */
    public String formatTime(String pattern) {
        // Builds a new SimpleDateFormat in the default locale on each call and formats the stored
        // milliseconds; an invalid pattern makes the constructor throw IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(time);
    }

    public String getLabel() {
        return label;
    }

    public void setFactor(int factor) {
        this.factor = factor;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    @SuppressWarnings("WeakerAccess")
    public void setLabel(String label) {
        this.label = label;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSleep(int sleep) {
        this.sleep = sleep;
    }

    void setMood(int mood) {
        this.mood = mood;
    }

}
