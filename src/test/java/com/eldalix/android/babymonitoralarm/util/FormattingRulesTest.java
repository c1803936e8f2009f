/*
 * Pins the text formats of durations, intervals and accent removal. MyApp.formatDuration writes
 * words, TimeFormatter.formatDuration writes clock form, and MyApp.formatInterval joins a day
 * label, a part of day and a range of short times. Expected times are built with the default
 * locale's short formats rather than written out.
 */
package com.eldalix.android.babymonitoralarm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.eldalix.android.babymonitoralarm.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/** Durations and intervals of the event log, timers and SMS texts. */
@RunWith(RobolectricTestRunner.class)
public class FormattingRulesTest {

    @Test
    public void durations() {
        // 3,725,000 ms is 1 h 2 min 5 s, and the seconds drop once there is an hour. 270,000
        // (4:30) keeps its seconds while 330,000 (5:30) loses them. 61,000 uses singular forms,
        // and a negative duration prints as zero seconds.
        assertEquals("1 hour 2 minutes", MyApp.formatDuration(3725000));
        assertEquals("4 minutes 30 seconds", MyApp.formatDuration(270000));
        assertEquals("5 minutes", MyApp.formatDuration(330000));
        assertEquals("1 minute 1 second", MyApp.formatDuration(61000));
        assertEquals("0 seconds", MyApp.formatDuration(-5));
        // 1,499 ms gives 0:01 and 1,500 gives 0:02, so milliseconds round to the nearest second,
        // halves going up.
        assertEquals("0:01", TimeFormatter.formatDuration(1499));
        assertEquals("0:02", TimeFormatter.formatDuration(1500));
        // An hour field appears when the duration reaches an hour. Passing true forces it, so
        // 125,000 ms becomes 0:02:05.
        assertEquals("1:02:05", TimeFormatter.formatDuration(3725000));
        assertEquals("0:02:05", TimeFormatter.formatDuration(125000, true));
        // Negative durations clamp to 0:00.
        assertEquals("0:00", TimeFormatter.formatDuration(-3000));
    }

    @Test
    public void intervalsNameTheDayAndPartOfDay() {
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        DateFormat date = DateFormat.getDateInstance(DateFormat.SHORT);
        Calendar c = Calendar.getInstance();
        // Sets today at 9:00. Seconds and milliseconds stay as they were, and each expected string
        // formats the same instants.
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        long morning = c.getTimeInMillis(), hour = 3600000L, day = 24 * hour;
        assertEquals("Today morning (" + time.format(new Date(morning)) + " - " + time.format(new Date(morning + hour)) + ")",
                MyApp.formatInterval(morning, morning + hour));
        // 9:00 − 24 h + 11 h is 20:00 yesterday, which is labelled "Yesterday evening".
        long evening = morning - day + 11 * hour;
        assertEquals("Yesterday evening (" + time.format(new Date(evening)) + " - " + time.format(new Date(evening + hour)) + ")",
                MyApp.formatInterval(evening, evening + hour));
        // 9:00 − 3 days − 7 h is 2:00 three days back. Beyond yesterday, the short date replaces
        // the day word, followed by "night".
        long night = morning - 3 * day - 7 * hour;
        assertEquals(date.format(new Date(night)) + " night (" + time.format(new Date(night)) + " - "
                + time.format(new Date(night + hour)) + ")", MyApp.formatInterval(night, night + hour));
        long afternoon = morning + 5 * hour;
        // 14:00 today gives "Today afternoon". Only the label before " (" is compared, so the
        // zero-length range isn't checked.
        assertEquals("Today afternoon", MyApp.formatInterval(afternoon, afternoon).split(" \\(")[0]);
    }

    @Test
    public void accentsAreRemoved() {
        // Marks are stripped from ž, ť, ý, ů, è and û. ß and Æ, which Unicode doesn't decompose
        // into a base letter plus mark, come out as ss and AE.
        assertEquals("Zlutoucky kun, Creme brulee, Strase, AEsop", AccentRemover.removeAccents("Žluťoučký kůň, Crème brûlée, Straße, Æsop"));
        // Null passes through as null instead of throwing.
        assertNull(AccentRemover.removeAccents(null));
    }
}
