/*
 * Shows the alarm-timing preference screen and keeps each list preference's summary in step with
 * its chosen entry. Summaries are refreshed once after the XML is loaded. They are refreshed again
 * on every shared-preference change while the activity is in the foreground, because the listener
 * is registered in onResume and removed in onPause. A boolean extra in the starting intent makes
 * the screen open the calling-service entry at once, as if it had been tapped.
 */
package com.eldalix.android.babymonitoralarm.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.full.R;

public class SubAlarmSettingsActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.settings_sub_alarm_activity);
		updateSummaries();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Unregistering here pairs with the registration in onResume, so summaries are only
		// rewritten while the screen is visible. The application object's loadPreferences is then
		// called each time the screen is paused, after any edits have been written.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		((MyApp)getApplicationContext()).loadPreferences();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		Intent myIntent = getIntent();
		// The extra is read from the activity's intent on every resume, so coming back to this
		// screen under the same intent opens the calling-service entry again.
		if((myIntent != null) && (myIntent.getExtras() != null)
				&& (myIntent.getExtras().getBoolean("editCallingIntent")))
		{
			// okamžitě jdem na nastavení volaného telefonu:
			PreferenceScreen prefScreen = (PreferenceScreen)findPreference("pref_sub_alarm_screen");
			// onItemClick takes a list position, and the preference's order value is passed as
			// that position. It lands on the right item only while positions on this screen match
			// order values.
			prefScreen.onItemClick(null, null, findPreference("prefCallingService").getOrder(), 0);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
	{
		updateSummaries();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				Intent intent = new Intent(this, SettingsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * A summary is rewritten only when the current value maps to an entry. getEntry is null when
	 * the stored value matches none of the entry values, and then the old summary stays.
	 */
	public void updateSummaries()
	{
		ListPreference pref;

		//time to leave room:
		pref = (ListPreference)findPreference("prefTimeLeaveRoom");
		if(pref.getEntry() != null)
		{
			String s = pref.getEntry().toString();
			// The stored value is parsed as an integer. A value of "30" puts the entry text into
			// the fill string; "0" or below picks the empty string, which has no number.
			if(Integer.parseInt(pref.getValue()) > 0)
				s = this.getString(R.string.settings_alarm_time_time_to_leave_room_summary_fill, s);
			else
				s = this.getString(R.string.settings_alarm_time_time_to_leave_room_summary_empty);
			pref.setSummary(s);
		}
		//time call to parent:
		pref = (ListPreference)findPreference("prefTimeCallToParent");
		if(pref.getEntry() != null)
			pref.setSummary(this.getString(R.string.settings_alarm_time_time_call_to_parent_summary,
					pref.getEntry().toString()));
		//time mums voice:
		pref = (ListPreference)findPreference("prefTimeMumsVoice");
		if(pref.getEntry() != null)
			pref.setSummary(this.getString(R.string.settings_mums_voice_time_time_mums_voice_summary,
					pref.getEntry().toString()));
		//time call to parent after mums voice:
		pref = (ListPreference)findPreference("prefTimeCallToParentAfterMumsVoice");
		if(pref.getEntry() != null)
			pref.setSummary(this.getString(R.string.settings_mums_voice_time_time_alarm_after_mums_voice_summary,
					pref.getEntry().toString()));
	}
}
