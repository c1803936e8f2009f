package com.eldalix.android.babymonitoralarm;

import static com.eldalix.android.babymonitoralarm.MonitoringTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eldalix.android.babymonitoralarm.activity.LogsListFragment;
import com.eldalix.android.babymonitoralarm.activity.MainActivity;
import com.eldalix.android.babymonitoralarm.full.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The event log on the main screen: monitoring runs written by MonitorController, listed by LogsListFragment. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.eldalix.android.babymonitoralarm")
public class EventLogListTest {

    @After
    public void tearDown() {
        MonitoringTest.stop();
        ShadowAudioRecord.clearSource();
        ShadowMediaPlayer.setCreateListener(null);
    }

    @Test
    public void runsListedUnderOneHeaderEach() throws Exception {
        MyApp app = prepare("prefIsFirstRunning", false, "prefSweetDreams", true, "prefPathToSweetDreams", DREAMS,
                "prefMumsVoice", true, "prefPathToMumsVoice", VOICE, "prefTimeMumsVoice", "3000");
        media(DREAMS, 200);
        media(VOICE, 200);
        MonitorController run1 = start();
        ticks(8, 0);
        ticks(19, LOUD);
        ticks(5, 0);
        stop();
        long to1 = MyApp.lastStopTime;
        idle(60000);
        MonitorController run2 = start();
        ticks(5, 0);
        stop();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LogsListFragment logs = (LogsListFragment) activity.getSupportFragmentManager().findFragmentByTag("logs");
        ListView list = logs.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < 500 && adapter.getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(7, adapter.getCount());
        String sleeping = app.getString(R.string.textStateSleeping) + " ";
        String dreams = app.getString(R.string.textStateSweetDreams);
        Object[][] expected = {
                {sleeping, R.drawable.activity_log_sleeping, MyApp.formatInterval(run2.getMonitorStart() + 400, MyApp.lastStopTime)},
                {dreams, R.drawable.activity_log_sweet_dreams, null},
                {sleeping, R.drawable.activity_log_sleeping, MyApp.formatInterval(run1.getMonitorStart() + 400, to1)},
                {app.getString(R.string.textStateVoicePlayed), R.drawable.activity_log_mums_voice, null},
                {app.getString(R.string.textStateCrying) + " " + MyApp.formatDuration(3600), R.drawable.activity_log_noise, null},
                {sleeping, R.drawable.activity_log_sleeping, null},
                {dreams, R.drawable.activity_log_sweet_dreams, null}};
        for (int i = 0; i < expected.length; i++) {
            View row = adapter.getView(i, null, list);
            String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
            assertTrue(title, title.startsWith((String) expected[i][0]));
            ImageView icon = row.findViewById(R.id.icon);
            assertEquals(expected[i][1], shadowOf(icon.getDrawable()).getCreatedFromResId());
            TextView header = row.findViewById(R.id.date_header);
            assertEquals(expected[i][2], header == null ? null : header.getText().toString());
            View play = row.findViewById(R.id.btnPlay);
            assertEquals(i == 4 ? View.VISIBLE : View.GONE, play.getVisibility());
        }

        // the crying row's play button plays its WAV
        View play = adapter.getView(4, null, list).findViewById(R.id.btnPlay);
        String wav = (String) play.getTag();
        assertTrue(new java.io.File(wav).isFile());
        media(wav, 1000);
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        play.performClick();
        assertEquals(DataSource.toDataSource(wav), created[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, created[0].getState());

        // a reload, as a stop makes, closes the cursor of the earlier load
        Cursor shown = ((CursorAdapter) adapter).getCursor();
        logs.reloadLogs();
        for (int i = 0; i < 500 && ((CursorAdapter) adapter).getCursor() == shown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shown.isClosed());
    }
}
