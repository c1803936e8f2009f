/*
 * A dialog fragment that cannot be cancelled, shown when the chosen calling application is bad. It
 * tells the host activity when the user presses OK. The host must implement
 * OnPreferredCallServiceDialogFinishedListener, and onAttach fails with ClassCastException
 * otherwise. buildErrorDialog is static, so the same AlertDialog text and button can also be built
 * outside the fragment, still routing OK to the static listener.
 */
package com.eldalix.android.babymonitoralarm.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.eldalix.android.babymonitoralarm.full.R;

//toto je dialog, který vyskočí, pokud uživatel nastaví špatnou volanou aplikaci
public class BadCallingIntentDialog extends DialogFragment
{
	Activity activity;

	public static interface OnPreferredCallServiceDialogFinishedListener
	{
		public void onPreferredCallServiceDialogFinished();
	}
	/**
	 * The listener is static, so it holds whichever activity attached last and is shared by every
	 * instance; onDetach clears it. The OK button in buildErrorDialog calls it.
	 */
	static OnPreferredCallServiceDialogFinishedListener listener;

	public static BadCallingIntentDialog newInstance()
	{
		return new BadCallingIntentDialog();
	}
	public static AlertDialog.Builder buildErrorDialog(Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_bad_calling_intent_title)
			.setMessage(R.string.dialog_bad_calling_intent_text)
			.setPositiveButton(R.string.standard_button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// The listener is read at click time, not when the builder is made. It reaches
					// whichever host attached most recently.
					listener.onPreferredCallServiceDialogFinished();
				}
			});

		return builder;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// A failed cast is rethrown with a message naming the activity and the interface it
			// lacks.
			listener = (OnPreferredCallServiceDialogFinishedListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement OnPreferedCallServiceDialogFinished");
		}
		this.activity = activity;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Honeycomb and later get the Holo light dialog theme; older releases get the plain dialog
		// theme.
		int theme = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			theme = android.R.style.Theme_Holo_Light_Dialog;
		else
			theme = android.R.style.Theme_Dialog;
		this.setStyle(STYLE_NO_TITLE, theme);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Cancelling is turned off on the fragment and on the builder. Back and outside taps then
		// cannot close the dialog, which leaves OK as the only exit.
		this.setCancelable(false);
		AlertDialog.Builder builder = buildErrorDialog(this.getActivity()).setCancelable(false);

		return builder.create();
	}
}
