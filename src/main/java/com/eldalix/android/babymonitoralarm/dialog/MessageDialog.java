/*
 * An alert fragment with only an OK button. newInstance passes the title and message as string
 * resource ids in the argument bundle, so they survive the fragment being recreated.
 */
package com.eldalix.android.babymonitoralarm.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.eldalix.android.babymonitoralarm.full.R;

public class MessageDialog extends DialogFragment
{
	public static MessageDialog newInstance(int title, int description)
	{
		MessageDialog dialog = new MessageDialog();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("description", description);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The OK button has no listener, so pressing it only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getInt("title"))
				.setMessage(getArguments().getInt("description"))
				.setPositiveButton(R.string.standard_button_ok, null);

		return builder.create();
	}
}
