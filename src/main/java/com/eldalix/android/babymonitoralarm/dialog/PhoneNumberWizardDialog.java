/*
 * First wizard step: a dialog that asks for a phone number and stores it in MyApp.deviceSettings
 * before reporting back. The host activity must implement OnWizardFinishedListener. Each of the
 * three exits calls onWizardFinished: the Cancel button and a cancel event pass true, and Next
 * passes false only after a non-empty number is saved. onAttach runs before onCreateView, so the
 * stored activity is ready to hand to the phone number field.
 */
package com.eldalix.android.babymonitoralarm.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.customview.EditPhoneNumber;
import com.eldalix.android.babymonitoralarm.full.R;

//first step of the wizard
public class PhoneNumberWizardDialog extends DialogFragment
{
	Activity activity;
	TextView messageView;
	EditPhoneNumber phoneNumberView;
	Button nextButton, cancelButton;

	public static interface OnWizardFinishedListener
	{
		public void onWizardFinished(boolean wasCancelled);
	}
	OnWizardFinishedListener listener;

	public static PhoneNumberWizardDialog newInstance()
	{
		return new PhoneNumberWizardDialog();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			listener = (OnWizardFinishedListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement OnWizardFinishedListener");
		}
		this.activity = activity;
	}

	//saves phone number to main object
	private void savePhoneNumber()
	{
		// MyApp.deviceSettings keeps the number and writes it to preferences.
		MyApp.deviceSettings.setPhoneNumber(phoneNumberView.getPhoneNumber());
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
		View layout= inflater.inflate(R.layout.dialog_wizard_1, container, false);

		messageView = (TextView)layout.findViewById(R.id.message);
		phoneNumberView = (EditPhoneNumber)layout.findViewById(R.id.editPhoneNumber);
		phoneNumberView.setActivity(activity);
		nextButton = (Button)layout.findViewById(R.id.nextButton);
		cancelButton = (Button)layout.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PhoneNumberWizardDialog.this.dismiss();
				// Cancel reports wasCancelled as true and saves nothing that was typed.
				listener.onWizardFinished(true);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An empty number keeps the dialog open and only turns the prompt text red.
				// Nothing is saved and the listener is not called.
				if(phoneNumberView.getPhoneNumber().equals(""))
				{
					messageView.setTextColor(Color.RED);
					return;
				}
				// The number is saved before the listener runs, so the host already sees the new
				// value when told the step finished.
				savePhoneNumber();
				PhoneNumberWizardDialog.this.dismiss();
				listener.onWizardFinished(false);
			}
		});

		return layout;
	}

	public EditPhoneNumber getPhoneNumberView()
	{
		return phoneNumberView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Touching outside will not close the dialog. Back still cancels it, which goes through
		// onCancel.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// A cancel event, such as Back, is reported as cancelled, the same as the Cancel button.
		PhoneNumberWizardDialog.this.dismiss();
		listener.onWizardFinished(true);
		super.onCancel(dialog);
	}
}
