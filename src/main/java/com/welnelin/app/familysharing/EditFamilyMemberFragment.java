/*
 * Shows one family-sharing member in one of two modes, chosen by which key the fragment arguments
 * carry: read-only details, or an editor where the relationship and two permissions can change and
 * be posted to the server. onCreateView loads the member list from the arguments and calls
 * bindMember. bindMember fills the fields and takes a snapshot of the permissions into
 * originalPermList and updatedPermList. The checkbox listeners and the relationship popup then
 * change the working state and call updateSaveButton, which compares it with the snapshot. Save
 * builds a JSON request through sendAddMemberRequest. ServerResponseHandler either returns to
 * FamilySharingFragment or shows an error dialog.
 */
package com.welnelin.app.familysharing;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import com.welnelin.app.dialer.contacts.ContactUtils;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for every clickable child view through one onClick switch keyed on view id.
 */
public class EditFamilyMemberFragment extends Fragment implements View.OnClickListener {

    public static String logTag = "EditFamilyMemberFragment";
    /**
     * If the arguments contain this key, the fragment opens in read-only details mode; otherwise
     * it reads the list stored under itemListKey and allows editing.
     */
    public static String parentListKey = "PARENT_LIST";
    public static String itemListKey = "ITEM_LIST";

    private EditText memberName, memberNumber, memberRelationShip;
    private Button  btnSave;
    private CheckBox permSendSms, permMakeMobCall;
    private ImageView btnPickContact, menuRelationShip;
    private Bundle args = null;
    private ArrayList<FamilyMemberModel> parent;
    /**
     * Permission ids of the bound member; the checkboxes treat id 1 as send-SMS and id 2 as mobile
     * call.
     */
    int [] itemPermission;
    /**
     * Permission ids as strings at bind time; updateSaveButton compares the working list against
     * this one.
     */
    ArrayList<String>  originalPermList = null;
    /**
     * Working copy of the permission ids, changed by updatePermission whenever a checkbox toggles.
     */
    ArrayList<String>  updatedPermList = null;
    /**
     * Relationship labels indexed from zero, while the member's relation value starts at one:
     * relation 3 maps to index 2.
     */
    String [] relationshipItems = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar mActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        args = getArguments();
        // The title is set only when both an action bar and arguments exist, so a fragment without
        // arguments keeps the existing title.
        if (mActionBar != null && args != null) {

            if(args.containsKey(parentListKey)) {
                mActionBar.setTitle(getString(R.string.details));
            } else {
                mActionBar.setTitle(getString(R.string.edit));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_family_member, container, false);

        memberName = (EditText) rootView.findViewById(R.id.memberName);
        memberNumber = (EditText) rootView.findViewById(R.id.memberNumber);
        permSendSms = (CheckBox) rootView.findViewById(R.id.checkedTextView1);
        permSendSms.setOnClickListener(this);
        permMakeMobCall = (CheckBox) rootView.findViewById(R.id.checkedTextView2);
        permMakeMobCall.setOnClickListener(this);
        memberRelationShip = (EditText) rootView.findViewById(R.id.memberRelationShip);
        memberRelationShip.setOnClickListener(this);
        menuRelationShip = (ImageView) rootView.findViewById(R.id.menuRelationShip);
        menuRelationShip.setOnClickListener(this);
        btnSave = (Button) rootView.findViewById(R.id.buttonSave);
        btnSave.setOnClickListener(this);
        btnPickContact = (ImageView) rootView.findViewById(R.id.pickAjuraContact);
        btnPickContact.setOnClickListener(this);

        parent = new ArrayList<FamilyMemberModel>();
        if (args != null) {

            // Both keys hold a parcelable list, but only its first element is ever read.
            if(args.containsKey(parentListKey)) {
                parent = args.getParcelableArrayList(parentListKey);
            } else {
                parent = args.getParcelableArrayList(itemListKey);
            }
            // The boxes are checked here, before the change listeners below are attached, so the
            // initial state does not add duplicate ids to updatedPermList.
            bindMember(parent);
        }
        permSendSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updatePermission(isChecked, 1);
                updateSaveButton();
            }
        });

        permMakeMobCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updatePermission(isChecked, 2);
                updateSaveButton();
            }
        });
        return rootView;
    }

    /**
     * Sorts both lists in place, which reorders the caller's lists, then compares their string
     * forms. For example ["2","1"] and ["1","2"] both become "[1, 2]" and count as equal, while
     * ["1","1"] and ["1"] do not.
     */
    public static boolean listsEqual(ArrayList<String> list1, ArrayList<String> list2) {
        // Sort to ignore order
        Collections.sort(list1);
        Collections.sort(list2);

        return list1.toString().contentEquals(list2.toString());
    }

    public void showRelationshipMenu() {

        // The popup is always anchored to the menu icon, even when the text field opened it.
        PopupMenu popup = new PopupMenu(getActivity(), menuRelationShip);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_relationship, popup.getMenu());
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    // Each choice writes its label into the relationship field and re-checks
                    // whether Save should be enabled.
                    case R.id.relationship_1:
                        memberRelationShip.setText(getString(R.string.relationship_spouse));
                        updateSaveButton();
                        return true;

                    case R.id.relationship_2:
                        memberRelationShip.setText(getString(R.string.relationship_family));
                        updateSaveButton();
                        return true;

                    case R.id.relationship_3:
                        memberRelationShip.setText(getString(R.string.relationship_friend));
                        updateSaveButton();
                        return true;

                    case R.id.relationship_4:
                        memberRelationShip.setText(getString(R.string.relationship_other));
                        updateSaveButton();
                        return true;

                    // Unknown items are still reported as handled, so the click goes no further.
                    default:
                        return true;

                }
            }
        });
    }

    /**
     * Posts the chosen relationship and permission ids for the displayed number under request
     * function 2, using the stored user id as tnumber; the reply arrives asynchronously in
     * ServerResponseHandler.
     */
    public void sendAddMemberRequest(int relationTypeVal, JSONArray permIdLists) {

        final JSONObject jsonRequest = new JSONObject();
        try {

            jsonRequest.put("function", 2);
            jsonRequest.put("tnumber",
                    AppSharedPreferences.getUserId(getActivity()));
            // The number field shows a leading "+" added by bindMember, so it is stripped before
            // sending.
            jsonRequest.put("subscriberFamily",
                    AppUtils.stripPlusAndSpaces(memberNumber.getText().toString()));
            jsonRequest.put("relation", relationTypeVal);
            jsonRequest.put("permissionIdList", permIdLists);

            ProgressDialog pDialog = HttpPostTask.createProgressDialog(getActivity());
            HttpPostTask.startPost(getActivity(), new ServerResponseHandler(),
                    pDialog, jsonRequest,
                    ApiEndpoints.subsFamilyUrl);

        } catch (JSONException e) {
            // A failing put only logs the trace and no request is sent.
            e.printStackTrace();
        }
    }

    /**
     * Turns the post result into navigation or an error dialog. Each error code maps to its own
     * message string, while codes 1 and 19 share the generic server error.
     */
    public class ServerResponseHandler implements HttpPostTask.PostResultListener {

        @Override
        public void onRequestComplete(boolean isFailure, String result) {
            AppLog.logDebug(5, logTag, "result:" + result);

            // The callback can arrive after the fragment has been removed; without an attached
            // activity, getActivity and getString could not be used, so nothing is shown.
            if(isAdded()) {

                if (isFailure) {
                    AppLog.logDebug(5, logTag,
                        getActivity().getString(R.string.connection_error_message));
                    AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                            getString(R.string.connection_error_message));
                } else {

                    if(result != null && !isDetached()) {

                        try {

                            JSONObject jsonResult = new JSONObject(result);
                            // A reply without an integer errorCode throws and is only logged as a
                            // warning. Codes not listed below show no dialog at all.
                            int errorCode = jsonResult.getInt("errorCode");
                            AppLog.logDebug(5, logTag, "errorCode:" + errorCode);

                            if (errorCode == 0) {

                                // Pops two back-stack entries, then replaces the container with a
                                // fresh FamilySharingFragment so the list shows the saved change.
                                getActivity().getSupportFragmentManager().popBackStack();
                                getActivity().getSupportFragmentManager().popBackStack();
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,
                                        new FamilySharingFragment()).commit();

                            } else if (errorCode == 1) {
                                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                                        getString(R.string.server_error));

                            } else if (errorCode == 11) {
                                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                                        getString(R.string.child_already_has_a_parent_msg));

                            } else if (errorCode == 18) {
                                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                                        getString(R.string.child_not_ajura_user_sharing_msg));

                            } else if (errorCode == 19) {
                                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                                        getString(R.string.server_error));

                            } else if (errorCode == 27) {
                                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                                        getString(R.string.parent_blocked_sharing_msg));

                            } else if (errorCode == 28) {
                                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                                        getString(R.string.child_is_added_already_sharing_msg));

                            } else if (errorCode == 29) {
                                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                                        getString(R.string.no_such_sharing_permission_msg));

                            } else if (errorCode == 30) {
                                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                                        getString(R.string.max_sharing_child_reached_msg));

                            } else if (errorCode == 31) {
                                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                                        getString(R.string.child_trying_to_add_parent_msg));

                            }
                        } catch (JSONException e) {
                            AppLog.logWarning(5, logTag, e);
                        }
                    } else {
                        // A null body, or a fragment that has been detached, shows the generic
                        // server error.
                        AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                                getString(R.string.server_error));
                    }
                }
            }
        }
    }

    /**
     * Expects a non-empty list and reads only its first member. The relation value must be at
     * least 1 and no greater than the number of labels, or the array lookup throws.
     */
    public void bindMember(ArrayList<FamilyMemberModel> items) {

        relationshipItems = getResources().getStringArray(R.array.menu_relationships_items);
        // Looks up a local contact name for the member's getName value, which is also shown as the
        // phone number; if no contact is found, the unknown label is used.
        String localName = ContactUtils.lookupDisplayName(getActivity(), items.get(0).getName());
        if(localName != null) {
            memberName.setText(localName);
        } else {
            memberName.setText(getActivity().getString(R.string.unknown));
        }
        memberNumber.setText("+" + items.get(0).getName());
        memberRelationShip.setText(relationshipItems[items.get(0).getRelation() - 1]);
        itemPermission = items.get(0).getPermissions();
        originalPermList = new ArrayList<String>();
        // Permission ids are stored as strings so the two lists can be compared by listsEqual.
        for (int i = 0; i < itemPermission.length; i++) {
            originalPermList.add(String.valueOf(itemPermission[i]));
        }
        // Starts as an independent copy, so later edits leave the original snapshot unchanged.
        updatedPermList = new ArrayList<String>(originalPermList);
        permSendSms.setChecked(AppUtils.containsInt(itemPermission, 1));
        permMakeMobCall.setChecked(AppUtils.containsInt(itemPermission, 2));
        // Number, name and the contact picker are locked in both modes. Save stays disabled until
        // something changes.
        memberNumber.setEnabled(false);
        memberName.setEnabled(false);
        btnPickContact.setEnabled(false);
        btnSave.setEnabled(false);
        // Details mode also locks the relationship and permissions and hides Save completely.
        if(args.containsKey(parentListKey)) {
            memberRelationShip.setEnabled(false);
            menuRelationShip.setEnabled(false);
            permSendSms.setClickable(false);
            permMakeMobCall.setClickable(false);
            btnSave.setVisibility(View.GONE);
        }
    }

    /**
     * Checking adds the id as a string and unchecking removes its first occurrence. Starting from
     * ["1"], checking the call box gives ["1","2"], and unchecking SMS then gives ["2"].
     */
    public void updatePermission(boolean  permVal, int permType) {

        if(permVal) {
            updatedPermList.add(String.valueOf(permType));
        } else {
            updatedPermList.remove(String.valueOf(permType));
        }
    }

    /**
     * Both debug lines and the comparison read parent and relationshipItems, so bindMember must
     * already have run.
     */
    public void updateSaveButton() {

        AppLog.logDebug(5, logTag, "relationShip : "
                + memberRelationShip.getText().toString());
        AppLog.logDebug(5, logTag, "relationLists : "
                + relationshipItems[parent.get(0).getRelation() - 1]);

        // Save is enabled only when at least one permission is checked and either the relationship
        // label or the permission set differs from what was bound. Re-checking a box that was
        // unchecked restores the original set, so Save turns off again.
        if(permSendSms.isChecked() || permMakeMobCall.isChecked()) {
            if(TextUtils.equals(memberRelationShip.getText().toString(),
                    relationshipItems[parent.get(0).getRelation() - 1])
                    && listsEqual(originalPermList, updatedPermList)) {
                btnSave.setEnabled(false);
            } else {
                btnSave.setEnabled(true);
            }
        } else {
            btnSave.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Tapping either the relationship text or its icon opens the same popup.
            case R.id.memberRelationShip:
                showRelationshipMenu();
                break;

            case R.id.menuRelationShip:
                showRelationshipMenu();
                break;

            case R.id.buttonSave:

                // indexOf gives a zero-based index into the labels, and selection + 1 turns it
                // back into the relation value used in bindMember. A label not found in the array
                // gives -1, which is sent as 0.
                int selection = Arrays.asList(relationshipItems).
                        indexOf(memberRelationShip.getText().toString());

                // Ids are taken from the checkboxes in a fixed order, 1 then 2, rather than from
                // updatedPermList.
                JSONArray permIdLists = new JSONArray();
                if(permSendSms.isChecked())
                    permIdLists.put(1);
                if(permMakeMobCall.isChecked())
                    permIdLists.put(2);

                sendAddMemberRequest(selection + 1, permIdLists);
                break;
        }
    }
}
