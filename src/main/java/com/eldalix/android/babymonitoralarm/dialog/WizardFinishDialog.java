/*
 * Last wizard step: a dialog whose only button closes it. It reports to no listener. Touching
 * outside does not close it, though Back can.
 */
package com.eldalix.android.babymonitoralarm.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.eldalix.android.babymonitoralarm.full.R;

public class WizardFinishDialog extends DialogFragment
{
	Button finishButton;

	public static WizardFinishDialog newInstance()
	{
		return new WizardFinishDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		int theme = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			theme = android.R.style.Theme_Holo_Light_Dialog;
		else
			theme = android.R.style.Theme_Dialog;
		this.setStyle(STYLE_NO_TITLE, theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// getDialog is not null here, because a DialogFragment creates its dialog in
		// onCreateDialog before inflating the view.
		getDialog().setTitle("hokus pokus");
		View layout= inflater.inflate(R.layout.dialog_wizard_2, container, false);
		finishButton = (Button)layout.findViewById(R.id.finishButton);
		finishButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Finishing only dismisses the dialog; nothing is saved or reported.
				WizardFinishDialog.this.dismiss();
			}
		});
		return layout;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
