/*
 * Shows the event log as a list. onActivityCreated opens an EventLog store and starts loader 10,
 * whose background load returns the store's log cursor, and onLoadFinished hands that cursor to
 * LogsAdapter. The adapter turns each row's event type into a title, time text and icon, and shows
 * a play button when the row has a file path. It inflates a header layout for the first row of
 * each time group so the group's interval is shown above it. Display strings and row colors live
 * in static fields filled in onCreate, so rows can only be bound after onCreate has run, and
 * reloadLogs asks the same loader to load again.
 */
package com.eldalix.android.babymonitoralarm.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.db.EventLog;
import com.eldalix.android.babymonitoralarm.full.R;
import com.eldalix.android.babymonitoralarm.util.AppVersion;

import java.text.DateFormat;
import java.util.Date;

public class LogsListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private EventLog logStore;
    private LogsAdapter adapter;

    /**
     * Static so the static adapter class can read them; set from resources in onCreate, where
     * spaces are added so they join directly with times and durations.
     */
    private static String textAwakeMum;
    private static String textCrying;
    private static String textSleeping;
    private static String textVoicePlayed;
    private static String textSweetDreams;
    private static String textFrom;
    private static String textTo;

    /**
     * Alternate row backgrounds, picked by the parity of the row's id rather than its list
     * position.
     */
    private static int colorRowEven;
    private static int colorRowOdd;

    private static final class LogsAdapter extends CursorAdapter {

        LayoutInflater inflater;

        LogsAdapter(Context context, Cursor c) {
            super(context, c);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Compares column 8, the time group, of the row at position with the row before it. Needs
         * position of at least 1 and the cursor already on position; it steps back one row and
         * then returns, so the cursor is left where it was. Example: groups 5, 5, 7 give false at
         * position 1 and true at position 2.
         */
        private boolean isNewTimeGroup(Cursor cursor, int position) {
            long rowTimeGroup = cursor.getLong(8);
            cursor.moveToPosition(position - 1);
            long previousRowTimeGroup = cursor.getLong(8);
            cursor.moveToPosition(position);
            return previousRowTimeGroup != rowTimeGroup;
        }

        /**
         * Columns read here: 0 id, 2 start and 3 end in milliseconds, 4 event type, 5 file path,
         * and 9 and 10 the interval bounds of the row's time group.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            long id = cursor.getLong(0);

            long start = cursor.getLong(2);
            long end = cursor.getLong(3);

            Date dStart = new Date(start);
            Date dEnd = new Date(end);
            String eventType = cursor.getString(4);
            String filePath = cursor.getString(5);

            long intervalFrom = cursor.getLong(9);
            long intervalTo = cursor.getLong(10);

            String sTitle = "";
            String sContent = "";

            // Each event type string sets the title and time text, and a type matching none leaves
            // both empty. Example: a "wakeup" row lasting 90000 ms shows textCrying followed by
            // the formatted duration, then "from" with the short start time.
            if (eventType.equals("wakeup")) {
                sTitle = textCrying + MyApp.formatDuration(end - start);
                sContent = textFrom + timeFormat.format(dStart);
            }

            if (eventType.equals("calling")) {
                sTitle = textAwakeMum;
                sContent = textFrom + timeFormat.format(dStart);
            }

            // Only "sleeeping" rows show both the start and the end time.
            if (eventType.equals("sleeeping")) {
                sTitle = textSleeping + MyApp.formatDuration(end - start);
                sContent = textFrom + timeFormat.format(dStart) + textTo + timeFormat.format(dEnd);
            }

            if (eventType.equals("mumsvoice")) {
                sTitle = textVoicePlayed;
                sContent = textFrom + timeFormat.format(dStart);
            }

            if (eventType.equals("sweatdreams")) {
                sTitle = textSweetDreams;
                sContent = textFrom + timeFormat.format(dStart);
            }

            ImageView imgView = (ImageView) view.findViewById(R.id.icon);

            if (eventType.equals("calling")) {
                imgView.setImageResource(R.drawable.activity_log_phone);
            } else if (eventType.equals("sweatdreams")) {
                imgView.setImageResource(R.drawable.activity_log_sweet_dreams);
            } else if (eventType.equals("mumsvoice")) {
                imgView.setImageResource(R.drawable.activity_log_mums_voice);
            } else if (eventType.equals("sleeeping")) {
                imgView.setImageResource(R.drawable.activity_log_sleeping);
            } else if (eventType.equals("wakeup")) {
                imgView.setImageResource(R.drawable.activity_log_noise);
            }

            TextView tTitle = (TextView) view.findViewById(R.id.title);

            if (tTitle != null) {
                tTitle.setText(sTitle);
                TextView tContent = (TextView) view.findViewById(R.id.description);
                tContent.setText(sContent);
            }

            ImageButton btnPlay = (ImageButton) view.findViewById(R.id.btnPlay);
            // The path is kept as the button's tag; a null or empty path sets the button to GONE,
            // so it takes no space in the row.
            if (filePath != null && filePath.length() > 0) {
                btnPlay.setVisibility(View.VISIBLE);
                btnPlay.setTag(filePath);
            } else {
                btnPlay.setVisibility(View.GONE);
            }

            RelativeLayout row = (RelativeLayout) view.findViewById(R.id.listRow);

            // Example: id 7 gives colorRowOdd and id 8 gives colorRowEven.
            if (id % 2 == 0) {
                row.setBackgroundColor(colorRowEven);
            } else {
                row.setBackgroundColor(colorRowOdd);
            }

            // set time for interval
            TextView tIntervalText = (TextView) view.findViewById(R.id.date_header);
            // date_header is looked up on every row; when the inflated layout has no such view,
            // nothing is set.
            if (tIntervalText != null) {
                tIntervalText.setText(MyApp.formatInterval(intervalFrom, intervalTo));
            }

        }

        /**
         * Must pick the same layout that getItemViewType reports for the same position, since the
         * list recycles views by type; a mismatch would bind a plain row into a header view or the
         * reverse.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // The first row always starts a group, and position 0 has no previous row to compare
            // with.
            boolean showTimeGroup = cursor.getPosition() == 0 || isNewTimeGroup(cursor, cursor.getPosition());

            View itemView;
            if (!showTimeGroup) {
                itemView = inflater.inflate(R.layout.logs_row, parent, false);
            } else {
                itemView = inflater.inflate(R.layout.logs_row_header, parent, false);
            }

            return itemView;
        }

        /**
         * Type 0 is the header layout and type 1 the plain row, matching newView. The cursor is
         * moved to position first, because isNewTimeGroup reads the current row before stepping
         * back.
         */
        @Override
        public int getItemViewType(int position) {

            if (position == 0) return 0;

            Cursor cur = getCursor();
            cur.moveToPosition(position);
            boolean showTimeGroup = isNewTimeGroup(cur, position);

            if (showTimeGroup)
                return 0;

            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

    }

    /**
     * Short, locale-dependent time format shared by all rows.
     */
    private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A loader with no cached result: onStartLoading forces a new query every time the loader
        // starts. The cursor comes from logStore, so logStore must be open before initLoader runs.
        return new AsyncTaskLoader<Cursor>(getActivity()) {
            @Override
            protected void onStartLoading() {
                forceLoad();
            }

            @Override
            public Cursor onLoadInBackground() {
                return loadInBackground();
            }

            @Override
            public Cursor loadInBackground() {
                return logStore.queryLogs();
            }
        };
    }

    /**
     * Fills the static strings and colors that bindView reads.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        textAwakeMum = getString(R.string.textStateAwakeMum);
        textCrying = getString(R.string.textStateCrying) + " ";
        textSleeping = getString(R.string.textStateSleeping) + " ";
        textVoicePlayed = getString(R.string.textStateVoicePlayed);
        textSweetDreams = getString(R.string.textStateSweetDreams);
        textFrom = getString(R.string.from) + " ";
        textTo = " " + getString(R.string.to) + " ";

        colorRowEven = getResources().getColor(R.color.list_background_1);
        colorRowOdd = getResources().getColor(R.color.list_background_2);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The plain loader never closes its cursors, so the adapter closes the one it holds.
        adapter.changeCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor closes the cursor of the previous load.
        adapter.changeCursor(cursor);
        // Animates the list in when the fragment is resumed, and shows it without animation
        // otherwise.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A cache color hint of 0 and no divider, so rows sit directly against each other with
        // their own colored backgrounds.
        getListView().setCacheColorHint(0);
        getListView().requestFocus(0);
        getListView().setDivider(null);

        setEmptyText(getString(R.string.activity_log_no_items));

        // id of the empty text view created internally by ListFragment
        TextView emptyView = (TextView) getView().findViewById(0x00ff0001);
        // Pads the empty text by 15 dp on every side, converted to pixels for the device.
        int p = AppVersion.dpToPx(getActivity(), 15);
        emptyView.setPadding(p, p, p, p);

        // Create an empty adapter we will use to display the loaded data.
        adapter = new LogsAdapter(getActivity(), null);
        setListAdapter(adapter);
    }

    /**
     * Marks loader 10's content as changed so it loads again. Only valid after onActivityCreated
     * has called initLoader; before that, getLoader(10) has no loader to return.
     */
    public void reloadLogs() {
        getLoaderManager().getLoader(10).onContentChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Opened before initLoader because the loader's first background query reads logStore; it
        // is closed in onDestroy.
        logStore = new EventLog(getActivity());
        logStore.open();

        getLoaderManager().initLoader(10, null, this);

    }

    @Override
    public void onDestroy() {
        Log.i("LOG", "onDestroy");
        super.onDestroy();

        // Null when the fragment is destroyed before onActivityCreated has run.
        if (logStore != null) {
            logStore.close();
        }

    }

}
