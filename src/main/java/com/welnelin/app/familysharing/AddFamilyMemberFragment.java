/*
 * Lets the user pick a contact, choose a relationship and tick at least one of two sharing
 * permissions, then posts the new family member to the server. Each input change runs
 * updateSaveButtonState, which enables Save only when every check passes. Save turns the relation
 * text into a one-based index and the checked boxes into a permission id list. addFamilyMember
 * then sends these with the stripped number through HttpPostTask. AddMemberCallback handles the
 * reply: on success it returns to a fresh FamilySharingFragment, otherwise it maps the server's
 * errorCode to a dialog.
 */
package com.welnelin.app.familysharing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.contactpicker.PickContactActivity;
import com.welnelin.app.dialer.contacts.ContactUtils;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.HttpPostTask.PostResultListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFamilyMemberFragment extends Fragment implements
	View.OnClickListener {

	public static String TAG = "AddFamilyMemberFragment";
	/**
	 * Request code for PickContactActivity; onActivityResult matches on it, so the launch and the
	 * result check must both use this same field.
	 */
	private int contactPickRequestCode = 1;
	private EditText memberNameInput;
	private EditText memberNumberInput;
	private EditText relationInput;
	private ImageView relationMenuButton;
	private CheckBox permission1CheckBox;
	private CheckBox permission2CheckBox;
	private Button saveButton;
	private ImageView pickContactButton;
	/**
	 * Filled in onCreateView from menu_relationships_items; a relation's position in this array,
	 * plus one, is the relation id sent on Save.
	 */
	private String[] relationshipItems;

	/**
	 * Attached only to the number field; the relation menu and both checkboxes call
	 * updateSaveButtonState from their own listeners instead.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			updateSaveButtonState();
		}

		@Override
		public void afterTextChanged(Editable editable) {

		}
	};

	/**
	 * Checks run in order and the first failing one disables Save: number shorter than 8
	 * characters, number equal to the user's own id, empty relation, no permission checked.
	 * Because the length test comes first, the self-number dialog can appear only once at least 8
	 * characters are typed. Example: 10 digits, a relation set and only permission 2 checked give
	 * an enabled button.
	 */
	public void updateSaveButtonState() {
		if (memberNumberInput.getText().toString().length() < 8) {
			saveButton.setEnabled(false);
		} else if (TextUtils.equals(AppSharedPreferences.getUserId(getActivity()),
			AppUtils.stripPlusAndSpaces(memberNumberInput.getText().toString()))) {
			// Number is same as user's number
			AppUtils.showOkDialog(getActivity(), getString(R.string.self_adding_as_family_msg));
			saveButton.setEnabled(false);
		} else if (relationInput.getText().toString().length() == 0) {
			saveButton.setEnabled(false);
		} else if (!permission1CheckBox.isChecked() && !permission2CheckBox.isChecked()) {
			saveButton.setEnabled(false);
		} else {
			saveButton.setEnabled(true);
		}
	}

	/**
	 * Builds the request body from function 1, the user's id, the member number stripped the same
	 * way as in updateSaveButtonState, the relation id and the permission array. A progress dialog
	 * from HttpPostTask is shown while the post runs, and the reply goes to a new
	 * AddMemberCallback. If building the JSON throws, nothing is posted and only the stack trace
	 * is printed.
	 */
	public void addFamilyMember(int relation, JSONArray permissionArray) {
		JSONObject postParam = new JSONObject();
		try {
			postParam.put("function", 1);
			postParam.put("tnumber", AppSharedPreferences.getUserId(getActivity()));
			postParam.put("subscriberFamily", AppUtils.stripPlusAndSpaces(memberNumberInput.getText().toString()));
			postParam.put("relation", relation);
			postParam.put("permissionIdList", permissionArray);

			ProgressDialog progressDialog = HttpPostTask.createProgressDialog(getActivity());
			HttpPostTask.startPost(getActivity(),
				new AddMemberCallback(),
				progressDialog,
				postParam,
				ApiEndpoints.subsFamilyUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the relationship choices anchored to the menu icon. Each choice writes its string into
	 * the relation field and re-runs the Save checks by hand, because the relation field has no
	 * text watcher.
	 */
	public void showRelationshipMenu() {

		PopupMenu popup = new PopupMenu(getActivity(), relationMenuButton);
		//Inflating the Popup using xml file
		popup.getMenuInflater().inflate(R.menu.menu_relationship, popup.getMenu());

		popup.show();

		//registering popup with OnMenuItemClickListener
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.relationship_1:
						relationInput.setText(getString(R.string.relationship_spouse));
						updateSaveButtonState();
						break;
					case R.id.relationship_2:
						relationInput.setText(getString(R.string.relationship_family));
						updateSaveButtonState();
						break;
					case R.id.relationship_3:
						relationInput.setText(getString(R.string.relationship_friend));
						updateSaveButtonState();
						break;
					case R.id.relationship_4:
						relationInput.setText(getString(R.string.relationship_other));
						updateSaveButtonState();
						break;

				}
				// Returns true for every item, so each click counts as handled.
				return true;
			}
		});

	}

	/**
	 * Acts only on the picker's result with RESULT_OK; a cancelled pick leaves the fields as they
	 * were. The picked number is expanded by ContactUtils.toFullNumber and shown with a leading
	 * plus, which fires the text watcher and so re-checks Save. The display name is looked up from
	 * the number as picked, before expansion, and the name field is left unchanged when no name is
	 * found.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == contactPickRequestCode) {
			if (resultCode == Activity.RESULT_OK) {
				String contactNumber = data
					.getStringExtra("contact_number");
				AppLog.logDebug(4, TAG, "contactNumber : " + contactNumber);
				String number = ContactUtils.toFullNumber(getActivity(), contactNumber);
				memberNumberInput.setText("+" + number);
				String contactDisplayName = ContactUtils.lookupDisplayName(getActivity(), contactNumber);
				if (contactDisplayName != null) {
					memberNameInput.setText(contactDisplayName);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// The number field and the contact icon both open the picker, and the relation field and
		// its icon both open the menu. The checkboxes also register this listener but have no case
		// here; their changes reach updateSaveButtonState through their checked-change listeners.
		switch (view.getId()) {
			case R.id.memberNumber:
			case R.id.pickAjuraContact:
				// Pick a contact
				Intent startPickContactIntent = new Intent(getActivity(),
					PickContactActivity.class);
				startPickContactIntent
					.putExtra(
						"contact_type",
						2);
				startActivityForResult(startPickContactIntent,
					contactPickRequestCode);
				break;
			case R.id.memberRelationShip:
			case R.id.menuRelationShip:
				showRelationshipMenu();
				break;
			case R.id.buttonSave:
				// Looks up the relation text in relationshipItems; for example, the second item
				// gives index 1, which is sent as relation 2 after the increment below.
				int relationship = Arrays.asList(relationshipItems).indexOf(relationInput.getText().toString());
				// Permission ids are 1 and 2 in checkbox order; Save is enabled only when at least
				// one box is checked, so an enabled button never sends an empty array.
				JSONArray permissionArray = new JSONArray();
				if (permission1CheckBox.isChecked()) {
					permissionArray.put(1);
				}
				if (permission2CheckBox.isChecked()) {
					permissionArray.put(2);
				}
				// Relations are numbered from 1 on the server
				relationship++;
				addFamilyMember(relationship, permissionArray);
				break;

		}
	}


	/**
	 * Sets the action bar title; the cast requires the host to be an AppCompatActivity, and a
	 * missing support action bar is simply skipped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the title bar
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.add_new));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_family_member, container, false);
		memberNameInput = (EditText) view.findViewById(R.id.memberName);
		memberNumberInput = (EditText) view.findViewById(R.id.memberNumber);
		memberNumberInput.setOnClickListener(this);
		permission1CheckBox = (CheckBox) view.findViewById(R.id.checkedTextView1);
		permission1CheckBox.setOnClickListener(this);
		permission2CheckBox = (CheckBox) view.findViewById(R.id.checkedTextView2);
		permission2CheckBox.setOnClickListener(this);
		relationInput = (EditText) view.findViewById(R.id.memberRelationShip);
		relationMenuButton = (ImageView) view.findViewById(R.id.menuRelationShip);
		relationMenuButton.setOnClickListener(this);
		saveButton = (Button) view.findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(this);
		pickContactButton = (ImageView) view.findViewById(R.id.pickAjuraContact);
		pickContactButton.setOnClickListener(this);

		// Save starts disabled, and only updateSaveButtonState turns it on.
		saveButton.setEnabled(false);
		memberNumberInput.addTextChangedListener(textWatcher);
		// Removing the key listener stops typing into the name field, so its text comes only from
		// the contact picker.
		memberNameInput.setKeyListener(null);
		relationInput.setOnClickListener(this);

		// Loaded before any click can reach the Save case, which looks up the relation text in
		// this array.
		relationshipItems = getActivity().getResources().getStringArray(R.array.menu_relationships_items);

		permission1CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				updateSaveButtonState();
			}
		});
		permission2CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				updateSaveButtonState();
			}
		});
		return view;
	}

	/**
	 * Receives the add-member post result. All work is guarded by isAdded, since the reply can
	 * arrive after the fragment has left its activity, when getActivity may be null.
	 */
	public class AddMemberCallback implements PostResultListener {

		@Override
		public void onRequestComplete(boolean failure, String result) {
			AppLog.logDebug(5, TAG, "result:" + result);

			if (isAdded()) {
				// A transport failure shows the connection error dialog without parsing the body.
				if (failure) {
					AppLog.logDebug(5, TAG, getActivity().getString(R.string.connection_error_message));
					AppUtils.showOkDialog(getActivity(), getString(R.string.connection_error_message));
				} else {
					// A null body or a detached fragment falls through to the generic server error
					// dialog below.
					if (result != null && !isDetached()) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int errorCode = jsonObject.getInt("errorCode");
							AppLog.logDebug(5, TAG, "errorCode:" + errorCode);

							// On success, two back-stack entries are popped and the container is
							// replaced with a new FamilySharingFragment, then an analytics event
							// records the addition. Codes 1, 11 and 19 show the generic server
							// error, and the other listed codes show specific messages. Codes not
							// listed here show nothing.
							if (errorCode == 0) {
								getActivity().getSupportFragmentManager().popBackStack();
								getActivity().getSupportFragmentManager().popBackStack();
								getActivity().getSupportFragmentManager().beginTransaction()
									.replace(R.id.container, new FamilySharingFragment()).commit();
								Map<String, String> metricsEvent = new HashMap<>();
								metricsEvent.put("Action", "Family Sharing");
								metricsEvent.put("Value", "Added New Member");
								AnalyticsTracker.logEvent("Family Sharing", metricsEvent);
							} else if (errorCode == 1) {
								AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
							} else if (errorCode == 11) {
								AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
							} else if (errorCode == 18) {
								AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.child_not_ajura_user_sharing_msg));
							} else if (errorCode == 19) {
								AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
							} else if (errorCode == 27) {
								AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.parent_blocked_sharing_msg));
							} else if (errorCode == 28) {
								AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.child_already_has_a_parent_msg));
							} else if (errorCode == 29) {
								AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.no_such_sharing_permission_msg));
							} else if (errorCode == 30) {
								AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.max_sharing_child_reached_msg));
							} else if (errorCode == 31) {
								// Fills the message with the contact's display name when the
								// number in the field resolves to one, otherwise with that number
								// exactly as shown.
								String contactNumber = memberNumberInput.getText().toString();
								String contactDisplayName = ContactUtils.lookupDisplayName(getActivity(), contactNumber);
								if (contactDisplayName != null) {
									AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
										String.format(getString(R.string.child_trying_to_add_parent_msg), contactDisplayName));
								} else {
									AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
										String.format(getString(R.string.child_trying_to_add_parent_msg), contactNumber));
								}


							} else if (errorCode == 32) {
								AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.child_is_added_already_sharing_msg));
							}
						} catch (JSONException e) {
							// A body without a parsable errorCode is only logged, and no dialog is
							// shown.
							AppLog.logWarning(5, TAG, e);
						}
					} else {
						AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
					}
				}
			}
		}
	}


}
