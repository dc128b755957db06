/*
 * Shows the user's family-sharing members and their parent account, loads them from the server,
 * and lets the user add, edit or remove them. onCreateView binds the views and calls
 * refreshMembers, which either starts a request through fetchFamilyMembers or rebinds the list
 * this instance already holds. Server replies arrive in three inner listener classes that update
 * the shared fields familyMembers and parentModel along with the views; each of them returns early
 * if the fragment is no longer added. Both removals go through a YesNoDialog confirmation, a
 * network check at tap time, and then an HTTP post keyed by the user id from shared preferences.
 * Add and edit replace the container with another fragment on the back stack.
 */
package com.welnelin.app.familysharing;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.DividerItemDecoration;
import com.welnelin.app.Utility.YesNoDialog;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.dialer.contacts.ContactUtils;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.JSONReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilySharingFragment extends Fragment implements View.OnClickListener,
    FamilyMemberAdapter.MemberDeleteListener, FamilyMemberAdapter.MemberEditListener
{

    private String logTag = "FamilySharingFragment";

    private Button addMemberButton;
    private TextView errorText;
    private TextView retryText;
    private TextView parentNameText;
    private TextView parentNumberText;
    private TextView parentRelationText;
    private ImageView deleteParentButton;
    private ImageView infoParentButton;
    private CardView parentCard;
    private CardView familyListCard;

    /**
     * Null means no parent is known; updateParentCard hides the parent card in that case, and the
     * deleteParent and infoParent clicks assume the card is only visible while this is set.
     */
    private FamilyMemberModel parentModel = null;
    /**
     * The adapter holds this same list; FamilyLoadCallback replaces it with a newly parsed list,
     * while MemberDeleteCallback removes from it in place.
     */
    private ArrayList<FamilyMemberModel> familyMembers = new ArrayList<>();

    private ProgressBar loadingProgress = null;
    private ProgressBar deleteProgress = null;
    private RecyclerView familyMembersList;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Wraps the tapped member in a one-element list under itemListKey, the same form onClick uses
     * for the parent under parentListKey, and adds the swap to the back stack so Back returns
     * here.
     */
    @Override
    public void onEditRequested(int position)
    {
        ArrayList<FamilyMemberModel> members = new ArrayList<>();
        members.add(familyMembers.get(position));
        Bundle args = new Bundle();
        args.putParcelableArrayList(EditFamilyMemberFragment.itemListKey, members);
        Fragment fragment = new EditFamilyMemberFragment();
        fragment.setArguments(args);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .addToBackStack(null)
            .commit();
    }

    /**
     * An empty list means nothing has been loaded yet or the last load found no members, so it
     * fetches when the network is available and otherwise shows the offline text with retry. A
     * non-empty list, kept by this instance when its view is recreated, for example on return from
     * the back stack, is rebound without any request.
     */
    public void refreshMembers()
    {
        if(familyMembers.size() == 0)
        {
            if(AppUtils.isNetworkAvailable(getActivity()))
            {
                fetchFamilyMembers();
            }
            else
            {
                retryText.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.internet_not_available));
            }
        }
        else
        {
            familyListCard.setVisibility(View.VISIBLE);

            // The recreated RecyclerView has no adapter yet, so a new one is built around the
            // existing list.
            adapter = new FamilyMemberAdapter(this, familyMembers);
            familyMembersList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            updateParentCard();

        }


    }

    /**
     * Handles the family-details reply. isError shows the connection error with retry, a null or
     * "{}" body shows the server error without retry, and any other body is judged by its JSON
     * errorCode.
     */
    class FamilyLoadCallback implements HttpPostTask.PostResultListener
    {
        @Override
        public void onRequestComplete(boolean isError, String result)
        {
            AppLog.logDebug(Log.WARN, logTag, "result:" + result);

            // getString and the views need an attached fragment, so a reply that arrives after the
            // user has left is dropped.
            if(!FamilySharingFragment.this.isAdded())
            {
                return;
            }

            if(isError)
            {
                AppLog.logDebug(Log.WARN, logTag, getActivity().getString(R.string.connection_error_message));
                loadingProgress.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.connection_error_message));
                retryText.setVisibility(View.VISIBLE);
            }
            else if(result != null && !result.equalsIgnoreCase("{}"))
            {
                errorText.setVisibility(View.GONE);

                retryText.setVisibility(View.GONE);

                loadingProgress.setVisibility(View.GONE);
                try
                {
                    // getInt throws JSONException when errorCode is missing or not a number, which
                    // lands in the catch that shows the server error together with retry.
                    JSONObject jSon = new JSONObject(result);
                    int errorCode = jSon.getInt("errorCode");
                    AppLog.logDebug(Log.WARN, logTag, "errorCode:" + errorCode);

                    if (errorCode == 0)
                    {
                        // Both parsers read the same reply. The parsed list replaces
                        // familyMembers, so a new adapter is built below, because the old adapter
                        // still holds the previous list.
                        familyMembers = JSONReader.parseFamilyMembers(result);
                        parentModel = JSONReader.parseFamilyMember(result);
                        if(parentModel != null)
                        {
                            updateParentCard();
                        }
                        else
                        {
                            parentCard.setVisibility(View.GONE);
                        }
                        // A null or empty list leaves familyListCard as it was and shows the
                        // no-members text instead.
                        if(familyMembers == null || familyMembers.size() == 0)
                        {
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(getString(R.string.no_family_member));
                        }
                        else
                        {
                            familyListCard.setVisibility(View.VISIBLE);
                            adapter = new FamilyMemberAdapter(FamilySharingFragment.this, familyMembers);
                            familyMembersList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else if (errorCode == 1)
                    {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(getString(R.string.server_error));
                    }
                    else if (errorCode == 11)
                    {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(getString(R.string.server_error));
                    }
                    else if (errorCode == 19)
                    {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(getString(R.string.server_error));
                    }
                }
                catch (JSONException e)
                {
                    AppLog.logWarning(Log.WARN, logTag, e);
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(getString(R.string.server_error));
                    retryText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                loadingProgress.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.server_error));
            }
        }
    }

    /** Callback for a family member delete result. */
    class MemberDeleteCallback implements HttpPostTask.PostResultListener
    {
        /**
         * Index captured when the user confirmed the removal; a successful reply removes the item
         * at that index.
         */
        int position;

        public MemberDeleteCallback(int position)
        {
            this.position = position;
        }

        @Override
        public void onRequestComplete(boolean isNetworkProblem, String result) {
            AppLog.logDebug(Log.WARN, logTag, "result:" + result);

            if(!FamilySharingFragment.this.isAdded())
            {
                return;
            }
            if(isNetworkProblem)
            {
                AppLog.logDebug(Log.WARN, logTag, getActivity().getString(R.string.connection_error_message));
                AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue), getString(R.string.connection_error_message));
            }
            else if(result != null && !isDetached())
            {
                try {
                    JSONObject jSon = new JSONObject(result);
                    int errorCode = jSon.getInt("errorCode");
                    AppLog.logDebug(Log.WARN, logTag, "errorCode:" + errorCode);

                    if(errorCode == 0)
                    {
                        // Because the adapter shares this list, removing here and then notifying
                        // rebinds every row. For example, removing index 1 of 3 makes the row that
                        // was at index 2 report position 1 afterwards.
                        familyMembers.remove(position);
                        adapter.notifyDataSetChanged();
                        // Removing the last member hides the list card and shows the no-members
                        // text in its place.
                        if(familyMembers.size() == 0)
                        {
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(getString(R.string.no_family_member));
                            familyListCard.setVisibility(View.GONE);
                        }
                        // The analytics event is sent only after a successful removal, never for
                        // failed or cancelled ones.
                        Map<String, String> eventsMap = new HashMap<>();
                        eventsMap.put("Action","Family Sharing");
                        eventsMap.put("Value", "Member Deleted");
                        AnalyticsTracker.logEvent("Family Sharing", eventsMap);
                    }
                    else if(errorCode == 1)
                    {
                        AppUtils.showOkDialog(getActivity(),getString(R.string.title_server_error),getString(R.string.server_error));
                    }
                    else if(errorCode == 11)
                    {
                        AppUtils.showOkDialog(getActivity(),getString(R.string.title_server_error),getString(R.string.server_error));
                    }
                    else if(errorCode == 19)
                    {
                        AppUtils.showOkDialog(getActivity(),getString(R.string.title_server_error),getString(R.string.server_error));
                    }
                }
                catch(JSONException e)
                {
                    AppLog.logWarning(Log.WARN, logTag, e);
                    AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
                }
            }
            else
            {
                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
            }
        }
    }

    /** Callback for a parent removal result. */
    class ParentRemoveCallback implements HttpPostTask.PostResultListener
    {
        /**
         * Unlike the other two callbacks, this one reads the code through
         * JSONReader.parseErrorCode and treats every nonzero value as a server error.
         */
        @Override
        public void onRequestComplete(boolean isNetworkProblem, String result) {

            AppLog.logDebug(Log.WARN, logTag, "result:" + result);

            if(!FamilySharingFragment.this.isAdded())
            {
                return;
            }
            if(isNetworkProblem)
            {
                AppLog.logDebug(Log.WARN, logTag, getActivity().getString(R.string.connection_error_message));
                AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue), getString(R.string.connection_error_message));
            }
            else if(result != null)
            {
                try {
                    if(JSONReader.parseErrorCode(result) == 0)
                    {
                        parentCard.setVisibility(View.GONE);
                        // Clearing parentModel keeps updateParentCard and fetchFamilyMembers from
                        // showing the removed parent again until a reload returns one.
                        parentModel = null;
                    }
                    else
                    {
                        AppUtils.showOkDialog(getActivity(),getString(R.string.title_server_error),getString(R.string.server_error));
                    }
                }
                catch(JSONException e)
                {
                    AppLog.logWarning(Log.WARN, logTag, e);
                    AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
                }
            }
            else
            {
                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
            }
        }
    }

    /**
     * number is used only to build the confirmation text, shown as the contact name with "'s" or
     * as "+" plus the number and "'s"; the request itself sends just the user id.
     */
    public void confirmRemoveParent(final String number)
    {
        String contactName = ContactUtils.lookupDisplayName(getActivity(), number);

        String messageText = null;
        if(contactName != null)
        {
            messageText = String.format(getString(R.string.remove_parent), contactName + "'s");
        }
        else
        {
            messageText = String.format(getString(R.string.remove_parent), "+" + number + "'s");
        }

        final YesNoDialog dialog = new YesNoDialog(getActivity(), getString(R.string.remove), messageText, getString(R.string.remove), getString(R.string.cancel));
        dialog.setYesListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Connectivity is checked when Remove is tapped, not when the dialog was opened.
                if(!AppUtils.isNetworkAvailable(getActivity()))
                {
                    AppUtils.showOkDialog(getActivity(), getActivity().getString(R.string.title_connectivity_issue), getActivity().getString(R.string.internet_not_available));
                }
                else
                {
                    JSONObject parentRemoveObject = new JSONObject();
                    try
                    {
                        parentRemoveObject.put("tnumber", AppSharedPreferences.getUserId(getActivity()));
                        HttpPostTask.startPost(getActivity(), new ParentRemoveCallback(),
                            HttpPostTask.createProgressDialog(getActivity()), parentRemoveObject, ApiEndpoints.deleteParentUrl);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        });
        dialog.setNoListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the parent card when parentModel is set, otherwise hides it. The value from getName is
     * looked up as a contact: the title uses the contact name or "+" plus the value, and the
     * number line always shows "+" plus the value. The relation uses the same 1-based index as the
     * adapter, so a relation of 2 shows the second array entry in parentheses.
     */
    public void updateParentCard()
    {
        if(parentModel != null)
        {
            parentCard.setVisibility(View.VISIBLE);

            String pckName = parentModel.getName();
            String contactName = ContactUtils.lookupDisplayName(getActivity(), pckName);
            if(contactName != null)
            {
                parentNameText.setText(String.format(getString(R.string.parent_detail), contactName));
            }
            else
            {
                parentNameText.setText(String.format(getString(R.string.parent_detail), "+" + pckName));
            }

            parentNumberText.setText("+" + pckName);

            String [] relations = getResources().getStringArray(R.array.menu_relationships_items);
            parentRelationText.setText("(" + relations[parentModel.getRelation()-1] + ")");

        }
        else
        {
            parentCard.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the confirmation from the member's contact name or "+" plus its getName value. On
     * Remove with network available, it posts the user id and that member's getName value as
     * subscriberFamily, and MemberDeleteCallback keeps the position so the matching item can be
     * removed on success.
     */
    @Override
    public void onDeleteRequested(final int position)
    {
        FamilyMemberModel m = familyMembers.get(position);
        String pckName = m.getName();
        String contactName = ContactUtils.lookupDisplayName(getActivity(), pckName);
        String messageText = null;
        if(contactName != null)
        {
            messageText = String.format(getString(R.string.remove_family_member), contactName);
        }
        else
        {
            messageText = String.format(getString(R.string.remove_family_member), "+" + familyMembers.get(position).getName());
        }
        final YesNoDialog dialog = new YesNoDialog(getActivity(), getString(R.string.remove), messageText, getString(R.string.remove), getString(R.string.cancel));
        dialog.setYesListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(!AppUtils.isNetworkAvailable(getActivity()))
                {
                    AppUtils.showOkDialog(getActivity(), getActivity().getString(R.string.title_connectivity_issue), getActivity().getString(R.string.internet_not_available));
                }
                else
                {
                    // This post shows HttpPostTask's progress dialog, whereas fetchFamilyMembers
                    // passes null and relies on the inline loadingProgress bar.
                    ProgressDialog progressDialog = HttpPostTask.createProgressDialog(getActivity());
                    JSONObject jSon = new JSONObject();
                    try
                    {
                        jSon.put("tnumber", AppSharedPreferences.getUserId(getActivity()));
                        jSon.put("subscriberFamily", familyMembers.get(position).getName());
                        HttpPostTask.startPost(getActivity(), new MemberDeleteCallback(position),
                            progressDialog, jSon, ApiEndpoints.deleteFamilyUrl);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        });
        dialog.setNoListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * With no parent known yet, it shows the inline spinner. When a parent is already held, it
     * redraws that card and, if the list is empty, shows the no-members text while the request
     * runs. In both cases it posts the user id to familyDetailsUrl, and FamilyLoadCallback handles
     * the reply.
     */
    public void fetchFamilyMembers()
    {
        if(parentModel == null)
        {
            loadingProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            updateParentCard();
            if(familyMembers == null || familyMembers.size() == 0)
            {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.no_family_member));
            }
        }

        JSONObject jSon = new JSONObject();
        try
        {
            jSon.put("tnumber", AppSharedPreferences.getUserId(getActivity()));
            HttpPostTask.startPost(getActivity(), new FamilyLoadCallback(), null, jSon, ApiEndpoints.familyDetailsUrl);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A single handler for the four views wired up in onCreateView, told apart by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.addNewFamilyMember:
                Fragment fragment = new AddFamilyMemberFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .addToBackStack(null)
                    .commit();
                break;
            // The error texts are hidden before refreshing so that a successful retry leaves them
            // hidden; an offline retry shows them again.
            case R.id.retryTextView:
                retryText.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                refreshMembers();
                break;
            // deleteParent sits on the parent card, which updateParentCard makes visible only
            // while parentModel is set.
            case R.id.deleteParent:
                confirmRemoveParent(parentModel.getName());
                break;
            // Opens the same edit screen as onEditRequested, but passes the parent under
            // parentListKey.
            case R.id.infoParent:
                ArrayList<FamilyMemberModel> members = new ArrayList<>();
                members.add(parentModel);
                Bundle args = new Bundle();
                args.putParcelableArrayList(EditFamilyMemberFragment.parentListKey, members);
                Fragment editParentFragment = new EditFamilyMemberFragment();
                editParentFragment.setArguments(args);
                FragmentManager manager = getActivity().getSupportFragmentManager();
                manager.beginTransaction()
                    .replace(R.id.container, editParentFragment)
                    .addToBackStack(null)
                    .commit();
                break;
            default:
                break;
        }

    }

    /**
     * The host activity must be an AppCompatActivity, or the cast below throws ClassCastException.
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_family_sharing, container, false);

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.getSupportActionBar().setTitle(R.string.family_sharing);

        parentCard =                  (CardView)rootView.findViewById(R.id.parentCardView);
        familyListCard =              (CardView)rootView.findViewById(R.id.familyListCardView);

        errorText =                   (TextView)rootView.findViewById(R.id.errorTextView);
        retryText =                   (TextView)rootView.findViewById(R.id.retryTextView);

        parentNameText =              (TextView)rootView.findViewById(R.id.parentName);
        parentNumberText =            (TextView)rootView.findViewById(R.id.parentNumber);
        parentRelationText =          (TextView)rootView.findViewById(R.id.parentRelationShip);
        deleteParentButton =        (ImageView)rootView.findViewById(R.id.deleteParent);
        infoParentButton =          (ImageView)rootView.findViewById(R.id.infoParent);

        loadingProgress =          (ProgressBar)rootView.findViewById(R.id.progressLoading);
        deleteProgress =           (ProgressBar)rootView.findViewById(R.id.progressDelete);

        addMemberButton =             (Button)rootView.findViewById(R.id.addNewFamilyMember);

        familyMembersList = (RecyclerView) rootView.findViewById(R.id.familyMembersRecyclerView);
        // Tells RecyclerView that changes to its items do not change its own size, so adapter
        // updates need no full relayout of the list view.
        familyMembersList.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(getActivity());
        familyMembersList.setLayoutManager(layoutManager);
        familyMembersList.addItemDecoration(new DividerItemDecoration(getActivity(), 1));

        // These four listeners match the four cases in onClick.
        addMemberButton.setOnClickListener(this);
        retryText.setOnClickListener(this);
        infoParentButton.setOnClickListener(this);
        deleteParentButton.setOnClickListener(this);

        // Must run after all views above are bound, because it may change their visibility or
        // attach the adapter straight away.
        refreshMembers();

        return rootView;
    }
}
