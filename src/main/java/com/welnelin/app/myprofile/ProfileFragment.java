/*
 * Shows and edits the user's profile: name, email, birth date, an optional mobile operator and the
 * profile picture. onCreateView binds the views and calls loadProfile, which fills them from saved
 * preferences, the device accounts and the operator content provider. The saved* fields hold the
 * stored values and the input and selected fields hold what the user entered; listeners compare
 * the two to enable or disable Save. Save validates the form and posts it through HttpPostTask,
 * and SubmitCallback stores the values and locks the fields on a "success" reply. Picture choice
 * and cropping go through ProfileUtils via onActivityResult, and a receiver registered from
 * onAttach to onDetach refreshes the picture.
 */
package com.welnelin.app.myprofile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.Fade;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.OkDialog;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.database.calllog.MobileOperatorTable;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.HttpPostTask.PostResultListener;
import com.welnelin.app.tour.TourActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	EditText nameEdit, emailEdit;
	TextView dobView, editImageLabel;
	ImageView profileImage, editNameIcon, editEmailIcon;
	Spinner operatorSpinner;
	/**
	 * Values currently stored. The text watcher, the spinner listener and the date listener
	 * compare user input against these.
	 */
	private String savedName = null, savedEmail = null, savedOperator = null,
			savedBirthDate = null;;
	/**
	 * Filled when Save is tapped or when a date or operator is picked. SubmitCallback copies them
	 * into the saved fields after a successful reply.
	 */
	private String inputName = null, inputEmail = null, selectedOperator = null,
			birthDate = null;;
	private ArrayList<String> operatorNames = new ArrayList<String>();
	LinearLayout operatorLayout;
	ArrayAdapter<String> operatorAdapter;
	public static final String TAG = ProfileFragment.class.getName();
	UserProfile savedProfile;
	Button saveButton;
	/**
	 * Set from the "is_first_time" argument in loadProfile. When true, a successful save opens
	 * TourActivity and finishes the host activity.
	 */
	private boolean isFirstTime = false;
	/**
	 * month is zero-based like Calendar and DatePicker, so a stored month part of 8 is held here
	 * as 7.
	 */
	private int year = 0;
	private int month = 0;
	private int day = 0;
	/**
	 * Action string that PicUpdateReceiver is registered for.
	 */
	public static String picUpdateAction = "com.welnelin.app.update.image";
	/**
	 * Created with the fragment and not reassigned in this class, so the null checks in onAttach
	 * and onDetach pass.
	 */
	PicUpdateReceiver picReceiver = new PicUpdateReceiver();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		AppLog.logDebug(5, TAG, "requestCode : "
				+ requestCode + " resultCode : " + resultCode + " data : "
				+ data);

		if (resultCode == Activity.RESULT_OK) {

			// Code 2 carries the chosen image Uri in data. Code 5 carries none, so the image is
			// read back from the capture file that ProfileUtils names. Both go on to cropping, and
			// code 6709 brings the cropped result.
			if (requestCode == 2) {
				Uri imageUri = data.getData();
				ProfileUtils.startCrop(this, imageUri);

			} else if (requestCode == 5) {
				Uri imageUri = Uri.fromFile(ProfileUtils
						.getCapturedImageFile(getActivity()));
				AppLog.logDebug(5, TAG, "image uri:"
						+ imageUri);
				ProfileUtils.startCrop(this, imageUri);

			} else if (requestCode == 6709) {
				// after the image is cropped
				ProfileUtils.processCropResult(getActivity(), data);
			}
		}
	}

	@Override
	public void onAttach(Context activity) {
		AppLog.logDebug(5, TAG, "onAttach");

		if (picReceiver != null) {
			IntentFilter filter = new IntentFilter(picUpdateAction);
			// Registered on the host activity; onDetach unregisters this same instance, so the two
			// calls must stay paired.
			getActivity().registerReceiver(picReceiver, filter);
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FragmentActivity act = getActivity();
		try {
			// The drawer is turned off only when the host is a MainActivity. Any exception here is
			// logged and does not stop creation.
			if (act instanceof MainActivity) {
				((MainActivity) act).setDrawerEnabled(false);
			}

		} catch (Exception e) {
			AppLog.logWarning(5, TAG, e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View myProfileView = inflater.inflate(R.layout.myprofile, container,
				false);


			operatorLayout = (LinearLayout) myProfileView
					.findViewById(R.id.operatorLayout);

			profileImage = (ImageView) myProfileView
					.findViewById(R.id.profileImageView);
			editNameIcon = (ImageView) myProfileView.findViewById(R.id.editName);
			editEmailIcon = (ImageView) myProfileView
					.findViewById(R.id.editEmail);
			nameEdit = (EditText) myProfileView.findViewById(R.id.myName);
			emailEdit = (EditText) myProfileView.findViewById(R.id.myEmail);
			dobView = (TextView) myProfileView.findViewById(R.id.myDob);
			operatorSpinner = (Spinner) myProfileView
					.findViewById(R.id.myOperator);
			saveButton = (Button) myProfileView.findViewById(R.id.saveDetails);
			editImageLabel = (TextView) myProfileView
					.findViewById(R.id.edit_image);
			// The device email is shown first; loadProfile below replaces it with the saved email
			// when one exists.
			emailEdit.setText(getDeviceEmail());
			editNameIcon.setOnClickListener(this);
			editEmailIcon.setOnClickListener(this);
			dobView.setOnClickListener(this);
			
			profileImage.setOnClickListener(this);
			saveButton.setOnClickListener(this);
			editImageLabel.setOnClickListener(this);

			// Both fields share one watcher, so a change in either rechecks both against their
			// saved values.
			nameEdit.addTextChangedListener(textWatcher);
			emailEdit.addTextChangedListener(textWatcher);



			loadProfile();

			return myProfileView;


	}

	@Override
	public void onDetach() {

		if (picReceiver != null)
			getActivity().unregisterReceiver(picReceiver);
		super.onDetach();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		ProfileUtils.handlePermissionResult(this, requestCode, permissions,
				grantResults);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// Fields start disabled when they have a value. The edit icons enable a field, put the
		// cursor at its end and toggle the keyboard.
		case R.id.editName:
			nameEdit.setEnabled(true);
			nameEdit.setSelection(nameEdit.getText().length());
			nameEdit.requestFocus();
			AppUtils.toggleKeyboard(getActivity());
			break;
		case R.id.editEmail:
			emailEdit.setEnabled(true);
			emailEdit.requestFocus();
			emailEdit.setSelection(emailEdit.getText().length());
			AppUtils.toggleKeyboard(getActivity());
			break;
		case R.id.profileImageView:

			// With a picture, tapping it opens ProfilePicFragment; without one, it shows the same
			// dialog as the edit label.
			if (ProfileUtils.hasProfilePic(getActivity()))
				openImageFragment();
			else
				ProfileUtils.showProfilePicDialog(ProfileFragment.this);



			break;

		case R.id.edit_image:
			ProfileUtils.showProfilePicDialog(ProfileFragment.this);
			break;

		case R.id.saveDetails:
			// Checks run in order on trimmed text: empty name, empty email, then email format. The
			// first failure shows its dialog and nothing is posted.
			inputName = nameEdit.getText().toString().trim();
			inputEmail = emailEdit.getText().toString().trim();
			birthDate = dobView.getText().toString().trim();
			if (inputName.length() == 0)
				showErrorDialog(getActivity(),
						getString(R.string.profile_empty_name));
			else if (inputEmail.length() == 0)
				showErrorDialog(getActivity(),
						getString(R.string.profile_empty_email));
			else if (!ProfileUtils.isValidEmail(inputEmail))
				showErrorDialog(getActivity(),
						getString(R.string.profile_valid_email));
			else
				submitProfile();
			break;

			case R.id.myDob:
				showDatePicker();
			break;
		}
	}


	/**
	 * The request holds the user id, name and email. birthdate is added only when set, and
	 * subChosenOpId only when the operator setting is non-zero. The post runs with a progress
	 * dialog and reports to SubmitCallback.
	 */
	private void submitProfile() {
		// The posted name and email are read again from the fields without trimming, while
		// inputName and inputEmail, which get saved, are the trimmed values.
		String postName = nameEdit.getText().toString();
		String postEmail = emailEdit.getText().toString();
		try {
			JSONObject requestData = new JSONObject();
			requestData.put("tnumber",
					AppSharedPreferences.getUserId(getActivity()));
			requestData.put("name", postName);
			requestData.put("email", postEmail);
			if(birthDate!=null && !birthDate.isEmpty()) {
				requestData.put("birthdate", birthDate);
			}
			if (AppSharedPreferences.getShowOperator(getActivity()) != 0) {
				requestData.put("subChosenOpId", selectedOperator);
			}
				

			

			ProgressDialog pDialog = HttpPostTask.createProgressDialog(
					getActivity());

			HttpPostTask.startPost(getActivity(), new SubmitCallback(), pDialog,
					requestData, ApiEndpoints.updateProfileUrl);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Outside the try, so the analytics event is logged even when building the JSON failed.
		Map<String, String> events = new HashMap<String, String>();
		events.put("Action", "Submit");
		events.put("Name", postName);
		events.put("Email", postEmail);
		if (AppSharedPreferences.getShowOperator(getActivity()) != 0) {
			events.put("Mobile Operator", selectedOperator);
		}

		AnalyticsTracker.logEvent("Profile", events);
	}

	/**
	 * Runs when the update post finishes and reads the input fields set by the Save click.
	 */
	private class SubmitCallback implements PostResultListener {

		@Override
		public void onRequestComplete(boolean hasError, String result) {
			AppLog.logDebug(5, TAG, "result:" + result);

			if (hasError) {

				AppUtils.showOkDialog(getActivity(),
						getString(R.string.title_connectivity_issue),
						getString(R.string.connection_error_message));

			} else {

				// Only a reply equal to "success", ignoring case, counts as saved. Any other text,
				// including null, shows the server-error dialog.
				if (result != null && result.equalsIgnoreCase("success")) {
					Intent intent = new Intent("com.welnelin.app.PROFILEIMAGE");
					getActivity().sendBroadcast(intent);
					AppLog.logDebug(5, TAG, "myBirthDate : "+birthDate);
					// The operator is saved only under the same non-zero check that decided
					// whether it was sent.
					if (AppSharedPreferences.getShowOperator(getActivity()) != 0) {

						AppSharedPreferences.saveProfileDetails(getActivity(),
								new UserProfile(inputName,
										inputEmail, selectedOperator,birthDate));
						savedName = inputName;
						savedEmail = inputEmail;
						savedOperator = selectedOperator;
						savedBirthDate = birthDate;
					}
					else {

						AppSharedPreferences.saveProfileDetails(getActivity(),
								new UserProfile(inputName,
										inputEmail, birthDate));
						savedName = inputName;
						savedEmail = inputEmail;
						savedBirthDate = birthDate;
					}

					// Locking the fields and Save after storing means the form again matches the
					// saved values.
					nameEdit.setEnabled(false);
					emailEdit.setEnabled(false);
					saveButton.setEnabled(false);
					if (isFirstTime) {
						Intent introIntent = new Intent(getActivity(),
								TourActivity.class);
						introIntent.putExtra("just_subscribed", true);
						getActivity().startActivity(introIntent);
						getActivity().finish();
					}
				} else {
					AppUtils.showOkDialog(getActivity(),
							getString(R.string.title_server_error),
							getString(R.string.server_error));


				}

			}

		}
	}

	/**
	 * Shared by the name and email fields.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			// One watcher serves both fields. Save is disabled when the name and the email both
			// match their saved values.
			if (TextUtils.equals(savedName, nameEdit.getText())
					&& TextUtils.equals(savedEmail, emailEdit.getText()))
				saveButton.setEnabled(false);
			else
				saveButton.setEnabled(true);
		}
	};

	/**
	 * Reads the picture first, then the stored profile and operator, before filling the views,
	 * because the enable and select decisions below depend on the saved fields.
	 */
	public void loadProfile() {



			updatePicture();
			savedProfile = AppSharedPreferences.getProfileDetails(getActivity());
			if (savedProfile != null) {
				savedName = savedProfile.getName();
				savedEmail = savedProfile.getEmail();
				savedBirthDate = savedProfile.getBirthDate();
				AppLog.logDebug(5, TAG, "savedBirthDate : "+savedBirthDate);
			}


			savedOperator = AppSharedPreferences.getUserOperator(getActivity());


			// A saved name locks the field; with none, the field stays editable.
			if (savedName != null) {
				nameEdit.append(savedName);
				nameEdit.setEnabled(false);
			} else
				nameEdit.setEnabled(true);

			// Priority is the saved email, then a device account email (both lock the field), and
			// otherwise an empty editable field.
			if (savedEmail != null) {
				emailEdit.setText(savedEmail);
				emailEdit.setEnabled(false);
			} else if ((getDeviceEmail() != null)) {
				emailEdit.setText(getDeviceEmail());
				emailEdit.setEnabled(false);
			} else
				emailEdit.setEnabled(true);



			// An empty saved date leaves dobView untouched.
			if (savedBirthDate != null && !savedBirthDate.isEmpty()) {
				dobView.setText(savedBirthDate);
			}

			// Only the value 1 shows the operator row, while submitProfile and SubmitCallback test
			// for any non-zero value.
			if (AppSharedPreferences.getShowOperator(getActivity()) == 1) {
				operatorLayout.setVisibility(View.VISIBLE);
				operatorSpinner.setOnItemSelectedListener(this);

				// Cleared first so a repeated load does not list operators twice.
				operatorNames.clear();
				String[] projection = { "_id",
						"operatorName" };

				// Reads only the operatorName column. A null cursor leaves the list empty, and the
				// spinner then has no items.
				Cursor cursor = getActivity().getContentResolver().query(
						MobileOperatorTable.CONTENT_URI, projection, null, null,
						null);

				if (cursor != null) {

					if (cursor.moveToFirst()) {

						do {

							String operatorName = cursor.getString(cursor
									.getColumnIndex("operatorName"));

							operatorNames.add(operatorName);

						} while (cursor.moveToNext());

					}

					cursor.close();

				}

				operatorAdapter = new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_spinner_item, operatorNames);
				operatorAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				operatorSpinner.setAdapter(operatorAdapter);
				if (savedOperator != null) {
					int spinnerPosition = operatorAdapter
							.getPosition(savedOperator);
					operatorSpinner.setSelection(spinnerPosition);
				} else if (savedOperator == null && operatorNames.size() >= 0) {
					int spinnerPosition = operatorAdapter.getPosition("others");
					operatorSpinner.setSelection(spinnerPosition);
				}

			}

			// The fragment needs an arguments Bundle here. getBoolean returns false when the key
			// is absent.
			if (getArguments().getBoolean("is_first_time"))
				isFirstTime = true;
			else
				isFirstTime = false;

	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position,
			long id) {
		// Save is enabled only when the chosen operator differs from the saved one.
		selectedOperator = adapter.getItemAtPosition(position).toString();

		if (TextUtils.equals(savedOperator, selectedOperator)) {
			saveButton.setEnabled(false);
		} else
			saveButton.setEnabled(true);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Shows a one-button dialog whose OK button just dismisses it.
	 */
	public void showErrorDialog(Context context, String msg) {
		final OkDialog dialog = new OkDialog(context,
				context.getString(R.string.title_section8), msg,
				context.getString(R.string.ok));
		dialog.setOkListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

			}
		});
		dialog.show();
	}

	/**
	 * Returns null when no account name matches the email pattern, and loadProfile then leaves the
	 * email field editable.
	 */
	public String getDeviceEmail() {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(getActivity()).getAccounts();

		String possibleEmail = null;

		// the last account whose name is an email address wins
		for (Account account : accounts) {

			if (emailPattern.matcher(account.name).matches()) {

				possibleEmail = account.name;

			}

		}

		return possibleEmail;
	}

	/**
	 * Refreshes the picture whenever the picUpdateAction broadcast arrives while the fragment is
	 * attached.
	 */
	private class PicUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.logDebug(5, TAG, "PicUpdateReceiver");

			updatePicture();

		}
	};

	/**
	 * With a picture, the label reads edit and the bitmap is loaded; if loading throws, the error
	 * is only logged and the previous image stays. Without one, the default drawable and the
	 * add-photo label are shown.
	 */
	private void updatePicture() {
		AppLog.logDebug(5, TAG, "updatePic");

		if (ProfileUtils.hasProfilePic(getActivity())) {
			Bitmap bitmap = null;
			try {
				bitmap = ProfileUtils.getProfileBitmap(getActivity());
				profileImage.setImageBitmap(bitmap);
			} catch (Exception e) {
				AppLog.logWarning(5, TAG, e);
			}

			editImageLabel.setText(getString(R.string.edit));
		} else {
			editImageLabel.setText(getString(R.string.add_photo));
			profileImage.setImageResource(R.drawable.ic_profile_pic_default);
		}

	}

	private void openImageFragment() {
		System.gc();
		Fragment f = new ProfilePicFragment();

		// Transitions are set only on API 21 and above.
		if (android.os.Build.VERSION.SDK_INT >= 21) {

			f.setSharedElementEnterTransition(new ImageTransition());

			Fade exitFade = new Fade();
			Fade reenterFade = new Fade();

			f.setEnterTransition(exitFade);
			setExitTransition(reenterFade);

			f.setSharedElementReturnTransition(new ImageTransition());

		}

		final FragmentTransaction ft = getActivity()
				.getSupportFragmentManager().beginTransaction();

		// The name "myImage" pairs profileImage with the view of the same transition name in the
		// new fragment.
		ft.addSharedElement(profileImage, "myImage");

		// Added to the back stack, so Back returns to this profile screen.
		ft.replace(R.id.container, f).addToBackStack(null).commit();
	}

	/**
	 * Starts from savedBirthDate, not from a date picked but not yet saved, split as
	 * day/month/year. A month part of 8 becomes 7 because DatePicker months start at 0. With no
	 * saved date, the dialog opens on today.
	 */
	public void showDatePicker(){
		if(savedBirthDate!=null && !savedBirthDate.isEmpty()){
			String[] date = savedBirthDate.split("/");
			year = Integer.valueOf(date[2]);
			month = Integer.valueOf(date[1])-1;
			day = Integer.valueOf(date[0]);
		} else {
			final Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}

		AppLog.logDebug(4, TAG, "mYear:"+year+",mMonth:"+month+",mDay:"+day);

		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {
						ProfileFragment.this.year = year;
						ProfileFragment.this.month = monthOfYear;
						ProfileFragment.this.day = dayOfMonth;
						// Written back as day/month/year with the month made 1-based again:
						// monthOfYear 7 gives a month part of 8, the form showDatePicker splits.
						birthDate = ProfileFragment.this.day+"/"+(month+1)+"/"+ProfileFragment.this.year;
						dobView.setText(birthDate);
						// Save turns on only when the picked date differs from the stored one.
						if (birthDate != null && !TextUtils.equals(savedBirthDate, birthDate)) {
							saveButton.setEnabled(true);
						}else {
							saveButton.setEnabled(false);
						}
					}
				}, year, month, day);
		// The latest selectable date is the current moment, so a birth date cannot lie in the
		// future.
		datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
		datePickerDialog.show();
	}
}
