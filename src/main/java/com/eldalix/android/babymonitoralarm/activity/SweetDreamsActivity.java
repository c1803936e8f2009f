/*
 * Shows two swipeable tabs, built from MumsVoiceFragment and SweetDreamsFragment with their own
 * arguments. The "type" extra decides which tab gets true as startFragment's last argument. Home
 * returns to MainActivity, and permission results are passed on to every fragment of the support
 * fragment manager.
 */
package com.eldalix.android.babymonitoralarm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.eldalix.android.babymonitoralarm.MonitorController;
import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.fragment.MumsVoiceFragment;
import com.eldalix.android.babymonitoralarm.fragment.SweetDreamsFragment;
import com.eldalix.android.babymonitoralarm.full.R;

import java.util.List;

public class SweetDreamsActivity extends TabSwipeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// check if action types are specified
		Intent intent = getIntent();
        String type = intent.getStringExtra("type");

		boolean mumsvoice = false;
		boolean sweetdreams = false;
		
		// Substring match with "mumsvoice" tested first, so a type containing both words marks
		// only the mums-voice tab. A null or unmatched type marks neither.
		if (type != null) {
			if (type.contains("mumsvoice")) {
				mumsvoice = true;
			} else if (type.contains("sweetdreams")) {
				sweetdreams = true;
			}
		}

		// prepare fragments for swiping
		startFragment(R.string.sweet_dreams_tab_mums_voice, MumsVoiceFragment.class, MumsVoiceFragment.argumentsFor("mumsVoice"), mumsvoice);
		startFragment(R.string.sweet_dreams_tab_sweet_dreams, SweetDreamsFragment.class, SweetDreamsFragment.argumentsFor("sweetDreams"), sweetdreams);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:

			Intent intent = new Intent(SweetDreamsActivity.this, MainActivity.class);
			// With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
			// activities above it, this one included, are finished.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	protected void onPause() {

		super.onPause();

	}
	
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Each fragment held by the support fragment manager gets the same result after the
		// activity's own handling.
		List<Fragment> childFragments = getSupportFragmentManager().getFragments();
		for (Fragment fragment : childFragments) {
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	@Override
	protected void onResume() {

		super.onResume();

		MonitorController controller = MyApp.monitorController;

		if (controller != null) {
			
			int state = controller.getState();
			
			if (state != MonitorController.STATE_STOPPED) {

			}
		
		}

	}

}
