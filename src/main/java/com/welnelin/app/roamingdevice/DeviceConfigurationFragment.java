/*
 * Shows the device ID and password handed in through the fragment arguments, lets the user email
 * them to an address, and offers a button to continue to GsmSimSetupFragment. onCreate reads the
 * arguments and keeps the host activity as context; onCreateView then builds the screen from those
 * values, so onCreate must run first. A text watcher enables the send button only while the email
 * field holds non-blank text. A single click handler serves the send button, the proceed button
 * and the edit-email icon, telling them apart by view ID.
 */
package com.welnelin.app.roamingdevice;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.myprofile.ProfileUtils;
import com.welnelin.app.myprofile.UserProfile;

/**
 * Allows user to send the device credentials to an email address and also
 * provides a button to proceed with setup
 */
public class DeviceConfigurationFragment extends Fragment implements
		View.OnClickListener
{
	private String logTag = "DeviceConfigurationFragment";

	private Context context;

	private Button sendButton;

	private Button proceedButton;

	private EditText emailEdit;

	private ImageView editEmailIcon;

	private TextView deviceIdLabel;

	private TextView devicePassLabel;

	/**
	 * Filled from the "deviceId" argument in onCreate before onCreateView formats it into
	 * deviceIdLabel; also the only value forwarded to GsmSimSetupFragment.
	 */
	private String deviceId = null; // Device ID

	private String devicePass = null; // Device Password

	private String email = null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_device_configuration,
				container, false);
		sendButton = (Button) rootView.findViewById(R.id.btn_send);
		proceedButton = (Button) rootView.findViewById(R.id.btn_proceed);
		emailEdit = (EditText) rootView.findViewById(R.id.edit_another_email);
		editEmailIcon = (ImageView) rootView.findViewById(R.id.editEmail);
		deviceIdLabel = (TextView) rootView.findViewById(R.id.labelDeviceID);
		devicePassLabel = (TextView) rootView.findViewById(R.id.labelDevicePass);

		editEmailIcon.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		proceedButton.setOnClickListener(this);

		// The watcher is attached before the saved alternate email is written below, so that
		// setText fires it and a pre-filled address leaves the send button enabled.
		emailEdit.addTextChangedListener(emailWatcher);

		UserProfile userprofile = AppSharedPreferences.getProfileDetails(getActivity());
		// set value of alternate email if already set
		if (userprofile != null && userprofile.getAlternateEmail().length() != 0)
		{
			emailEdit.setText(userprofile.getAlternateEmail());
		}

		// Fills the placeholder of the device_id string resource with the ID read in onCreate; the
		// password label is built the same way.
		deviceIdLabel.setText(String.format(getString(R.string.device_id), deviceId));

		devicePassLabel.setText(String.format(getString(R.string.device_pass), devicePass));
		return rootView;
	}

	TextWatcher emailWatcher = new TextWatcher()
	{
		public void afterTextChanged(Editable paramEditable)
		{
		}

		public void beforeTextChanged(CharSequence charSequence,
				int paramInt1, int paramInt2, int paramInt3)
		{
		}

		// Blank input counts as empty: "   " trims to length 0, so send is disabled and its text
		// greyed; any other text enables it with white text.
		public void onTextChanged(CharSequence sequence, int paramInt1,
				int paramInt2, int paramInt3)
		{
			if (sequence.toString().trim().length() == 0)
			{
				sendButton.setEnabled(false);
				sendButton.setTextColor(ContextCompat.getColor(getActivity(),
						R.color.blue_button_disabled_text));
			}
			else
			{
				sendButton.setEnabled(true);
				sendButton.setTextColor(ContextCompat.getColor(getActivity(),
						R.color.white_color));
			}
		}

	};

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_send:
				// The trimmed address must pass ProfileUtils.isValidEmail before
				// sendVerificationEmail runs; an invalid one only shows an OK dialog and sends
				// nothing.
				email = emailEdit.getText().toString().trim();
				if (!ProfileUtils.isValidEmail(email))
				{
					AppUtils
							.showOkDialog(context, context
									.getString(R.string.title_server_error),
									context.getString(R.string.profile_valid_email));
				}
				else
				{
					RoamingDeviceUtils.sendVerificationEmail(context, email);
					AppUtils.hideKeyboard(getActivity());
				}
				break;
			case R.id.btn_proceed:
				// Only deviceId goes into the next screen's arguments; the password is not passed
				// on. addToBackStack lets Back return here.
				GsmSimSetupFragment lGsmSimSetupFragment = new GsmSimSetupFragment();
				Bundle localitytBundle = new Bundle();
				localitytBundle.putString("deviceId", deviceId);
				lGsmSimSetupFragment.setArguments(localitytBundle);
				FragmentManager fragmentManager = getActivity()
						.getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.replace(R.id.container,
						lGsmSimSetupFragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
				break;
			case R.id.editEmail:
				// Focuses the field, puts the cursor after the existing text and toggles the soft
				// keyboard so the address can be edited at once.
				emailEdit.requestFocus();
				emailEdit.setSelection(emailEdit.getText().length());
				AppUtils.toggleKeyboard(getActivity());
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// context is used later by onClick for dialogs and sending. The MainActivity cast sits in
		// try so that another host activity only logs a warning.
		context = getActivity();
		try
		{
			((MainActivity)context).setDrawerEnabled(false);
		}
		catch (Exception e2)
		{
			AppLog.logWarning(5, this.logTag, e2);
		}

		// The caller must supply arguments; SetupResultHandler puts both keys. A missing key
		// leaves its field null.
		Bundle localBundle = getArguments();
		
		deviceId = localBundle.getString("deviceId");
		devicePass = localBundle.getString("devicePass");		
		
	}
}
