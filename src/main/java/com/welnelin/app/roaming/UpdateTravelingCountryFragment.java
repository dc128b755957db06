/*
 * Lets the user set the number they will use in a country they are visiting, then sends it to the
 * server and moves to the next roaming screen based on the reply. The country arrives either as a
 * content URI, whose row fills the name, code and flag, or as a contact number, which is cleaned
 * into the input field and hides the country row. On submit, onClick checks the input and
 * submitNumber builds the full number and an ISO code, then posts a JSON body.
 * CountryUpdateCallback reads the reply and posts Messages to RoamingResultHandler, which swaps
 * fragments on the activity it is given. The handler is attached and detached in onCreate and
 * onDestroy, and held and released in onPause and onResume.
 */
package com.welnelin.app.roaming;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.CountryListFragment;
import com.welnelin.app.Utility.OkDialog;
import com.welnelin.app.Utility.QueuedHandler;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTravelingCountryFragment extends Fragment implements View.OnClickListener {
    private TextView countryNameView, countryCodeView;
    private EditText numberInput;
    private ImageView flagImageView;
    /**
     * countryIso stays null on the contact path until submitNumber derives it from the typed
     * number, so null marks an unknown country.
     */
    private String countryName = null, countryCode = null, countryIso = null;
    private LinearLayout travelingCountryGroup;

    private RoamingResultHandler roamingResultHandler = new RoamingResultHandler();

    private TextView pickContactMessageView;

    private Button cancelButton, submitButton;
    private View numberDivider;
    /**
     * phoneNumber is set only by applyContactNumber, and the submit check uses it to allow an
     * empty country code. fullNumber is written in submitNumber and read later by
     * CountryUpdateCallback when the reply arrives.
     */
    private String fullNumber = null, phoneNumber = null;
    /**
     * Action and Type are filled by loadArguments and Number by submitNumber, then the whole map
     * is sent as one "Roaming" event.
     */
    Map<String, String> analyticsParams = new HashMap<>();

    /**
     * Reads the first row of the given URI into the three country fields and shows name, "+code"
     * and flag; nothing changes when the query returns null.
     */
    private void loadCountry(Uri uri) {
        String[] projection = new String[]{
                "_id",
                "countryName",
                "countryCode",
                "countryISO",
        };

        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();

            countryName = cursor.getString(cursor.getColumnIndexOrThrow("countryName"));
            countryCode = cursor.getString(cursor.getColumnIndexOrThrow("countryCode"));
            countryIso = cursor.getString(cursor.getColumnIndexOrThrow("countryISO"));

            countryNameView.setText(countryName);
            countryCodeView.setText("+" + countryCode);
            showFlag(countryIso, countryName);
            cursor.close();
        }
    }

    /**
     * Keeps only digits and '+', then drops a leading "00" or else one leading "0". For example
     * "00 44 123" becomes "0044123" and then "44123", while "0123 456" becomes "0123456" and then
     * "123456". The country row is hidden because the country is later derived from the number
     * itself.
     */
    private void applyContactNumber(String number) {
        if (!number.isEmpty() || number.length() != 0) {
            phoneNumber = number.replaceAll("[^0-9+]", "");
            // Strip an international "00" prefix or a single trunk "0"
            if ((phoneNumber.length() > 1) && (phoneNumber.charAt(0) == '0') && (phoneNumber.charAt(1) == '0')) {
                phoneNumber = phoneNumber.substring(2);
            } else if (phoneNumber.length() > 0 && phoneNumber.charAt(0) == '0') {
                phoneNumber = phoneNumber.substring(1);
            }
            numberInput.setText(phoneNumber);

            countryCodeView.setVisibility(View.GONE);
            numberDivider.setVisibility(View.GONE);
            travelingCountryGroup.setVisibility(View.GONE);
            pickContactMessageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the "uri" argument first and falls back to "contact_number" only when no URI is given,
     * tagging the analytics Type to match; with neither, the screen stays blank.
     */
    public void loadArguments() {
        Bundle arguments = getArguments();

        if (arguments != null) {
            Uri uri = arguments.getParcelable("uri");

            if (uri != null) {
                analyticsParams.put("Action", "Add Visiting Country");
                analyticsParams.put("Type", "Manually");
                loadCountry(uri);
            } else {
                String contactNumber = arguments.getString("contact_number");
                if (contactNumber != null) {
                    analyticsParams.put("Action", "Add Visiting Country");
                    analyticsParams.put("Type", "Pick from contact");
                    applyContactNumber(contactNumber);
                }
            }
        }
    }

    /**
     * Builds a drawable name from the helper's key and looks it up by name; getIdentifier returns
     * 0 when no such drawable exists, and then the noflag image is used.
     */
    public void showFlag(String iso, String countryName) {
        flagImageView.setVisibility(View.VISIBLE);
        String flagDrawable = "drawable/" + AppUtils.normalizeKey(iso, countryName);
        int resId = getResources().getIdentifier(flagDrawable, null, AppUtils.getAppPackageName(getActivity()));
        if (resId != 0) {
            flagImageView.setImageResource(resId);
        } else {
            flagImageView.setImageResource(R.drawable.noflag);
        }
    }

    /**
     * Joins the shown country code with the typed digits, e.g. code "91" and number "98765" give
     * "9198765". An empty code makes charAt throw, and the catch falls back to the bare number.
     */
    public void submitNumber() {
        String number = AppUtils.stripPlusAndSpaces(numberInput.getText().toString());

        if (countryIso != null) {
            String countryCode = AppUtils.stripPlusAndSpaces(countryCodeView.getText().toString());

            try {
                if (countryCode.charAt(0) == '-')
                    countryCode = countryCode.substring(1);
                fullNumber = countryCode + number;
            } catch (Exception e) {
                fullNumber = number;
            }
        } else {
            fullNumber = number;
        }

        // Only the contact path gets here: the number is expected to start with its own country
        // code, so a '+' is added and it is mapped to an ISO code.
        if (countryIso == null) {
            String travelNumber = AppUtils.stripPlusAndSpaces(numberInput.getText().toString().trim());

            if (travelNumber != null) {
                try {
                    countryIso = AppUtils.toIso3Country("+" + travelNumber);
                } catch (MissingResourceException e) {
                    e.printStackTrace();

                    final OkDialog okDialog = new OkDialog(getActivity(), "Visiting Country Number", getString(R.string.pick_contact_check_alert), getString(R.string.ok));
                    okDialog.setOkListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            okDialog.dismiss();
                            numberInput.requestFocus();
                        }
                    });
                    okDialog.show();
                    return;
                }
                AppLog.logDebug(5, "UpdateTravelingCountryFragment", "Country ISO : " + countryIso);
            } else {
                countryIso = AppSharedPreferences.getCountryIso(getActivity());
            }
        }

        AppLog.logInfo(5, "UpdateTravelingCountryFragment", "Country ISO:" + countryIso);
        analyticsParams.put("Number", fullNumber);
        AnalyticsTracker.logEvent("Roaming", analyticsParams);
        try {
            JSONObject outJson = new JSONObject();
            outJson.put("tnumber", AppSharedPreferences.getUserId(getActivity()));
            // Only digits are sent as tcnumber, so any leftover non-digit character is dropped
            // from the body, while analytics keeps fullNumber unchanged.
            outJson.put("tcnumber", fullNumber.replaceAll("[^0-9]", ""));
            // serviceid is 1 when roaming is flagged available and 3 otherwise. The call priority
            // is saved locally as 1 before the request, so it stays even if the post fails.
            if (AppSharedPreferences.isRoamingAvailable(getActivity())) {
                outJson.put("serviceid", 1);
            } else {
                outJson.put("serviceid", 3);
            }
            //SET CALL THROUGH PRIORITY FOR ROAMING = 1
            AppSharedPreferences.saveCallPriority(getActivity(), 1);
            outJson.put("priority", 1 + "");
            outJson.put("countryISO", countryIso);
            String oldDidNumber = AppSharedPreferences.getDidNumber(getActivity());
            outJson.put("did", oldDidNumber);

            ProgressDialog pd = HttpPostTask.createProgressDialog(getActivity());
            HttpPostTask.startPost(getActivity(), new CountryUpdateCallback(), pd, outJson, ApiEndpoints.updateTcNumberUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler gets the activity, not the fragment; being a static nested class, it holds
        // no hidden reference to this fragment.
        roamingResultHandler.attachActivity(this.getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e) {
                    AppLog.logWarning(5, "UpdateTravelingCountryFragment", e);
                }
                break;
            // Opens the country list on top of this screen and tags the caller so that list can
            // tell who opened it; the back-stack entry lets back return here.
            case R.id.countryName: {
                Fragment fragment = new CountryListFragment();

                Bundle bundle = new Bundle();
                bundle.putString("caller_class_tag", "UpdateTravelingCountryFragment");
                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }

            break;
            // Validation runs in order: an error when there is neither a country code nor a
            // contact number, then when no number is typed, then when it has fewer than 7
            // characters. Together with the 15-character input limit, this keeps accepted numbers
            // between 7 and 15 characters.
            case R.id.btn_submit:
                 {
                    String ccode = AppUtils.stripPlusAndSpaces(countryCodeView.getText().toString());
                    String travelnum = AppUtils.stripPlusAndSpaces(numberInput.getText().toString());
                    if (ccode.equalsIgnoreCase("") && phoneNumber == null) {
                        AppUtils.showOkDialog(getActivity(), getString(R.string.title_validation_error), getString(R.string.select_traveling_country));
                    } else {
                        if (travelnum.length() == 0) {
                            AppUtils.showOkDialog(getActivity(), getString(R.string.title_validation_error), getString(R.string.enter_your_traveling_country_number));
                        } else if (travelnum.length() < 7) {
                            AppUtils.showOkDialog(getActivity(), getString(R.string.title_validation_error), getString(R.string.enter_valid_traveling_country_number));
                        } else {
                            submitNumber();
                        }
                    }
                }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragment_update_traveling = inflater.inflate(R.layout.fragment_update_traveling_country, container, false);
        travelingCountryGroup = (LinearLayout) fragment_update_traveling.findViewById(R.id.travelingCountryViewgroup);

        countryNameView = (TextView) fragment_update_traveling.findViewById(R.id.countryName);
        countryCodeView = (TextView) fragment_update_traveling.findViewById(R.id.countryCode);
        numberInput = (EditText) fragment_update_traveling.findViewById(R.id.travelingNumber);
        numberInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        pickContactMessageView = (TextView) fragment_update_traveling.findViewById(R.id.pickContactCheckMessage);
        flagImageView = (ImageView) fragment_update_traveling.findViewById(R.id.flagImageView);
        cancelButton = (Button) fragment_update_traveling.findViewById(R.id.btn_cancel);
        submitButton = (Button) fragment_update_traveling.findViewById(R.id.btn_submit);
        numberDivider = fragment_update_traveling.findViewById(R.id.numberDivider);
        // Only the country name, cancel and submit views route clicks to onClick; the switch
        // relies on these ids.
        countryNameView.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // Arguments are applied after every view is bound, since loadCountry and
        // applyContactNumber write to those views.
        loadArguments();

        return fragment_update_traveling;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        roamingResultHandler.detachActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume bracket the handler's queue, so a reply arriving while the fragment is
        // paused goes through the queued handler rather than straight to deliverMessage.
        roamingResultHandler.holdQueue();
    }

    @Override
    public void onResume() {
        super.onResume();
        roamingResultHandler.releaseQueue();

        // Rewrites the country row from the saved fields when the screen resumes, e.g. when it
        // comes back from the country list and the views are rebuilt.
        if (countryName != null && countryCode != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countryNameView.setText(countryName);
                    countryCodeView.setText("+" + countryCode);
                }
            });
        }
    }

    /**
     * Decides the next screen from one boolean in the message data. A plain new Message() has no
     * such key, so getBoolean returns false and the status screen is shown.
     */
    static class RoamingResultHandler extends QueuedHandler {
        public static String SHOW_ROAMING_FRAGMENT_KEY = "show_roaming_fragment";

        @Override
        protected final void deliverMessage(final FragmentActivity activity, Message message) {
            Bundle data = message.getData();

            // The two pops are queued before the commit, so they run first: two back-stack entries
            // are removed and then the new screen replaces the container with a fresh entry. This
            // branch also refreshes the drawer, which needs the activity to be a MainActivity.
            if (!data.getBoolean(SHOW_ROAMING_FRAGMENT_KEY)) {
                final Fragment fragment = new RoamingStatusFragment();
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, fragment);
                fragmentManager.popBackStack();
                fragmentManager.popBackStack();
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                ((MainActivity) activity).refreshDrawer();
            } else {
                // Reached only for the UNSUBSCRIBE reply; it shows the roaming screen using the
                // same two-pop replace.
                Fragment fragment = new RoamingFragment();
                FragmentManager manager = activity.getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.container, fragment);
                manager.popBackStack();
                manager.popBackStack();
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }

    /**
     * Inner, not static, because it reads fullNumber and the fragment's activity when the post
     * finishes.
     */
    public class CountryUpdateCallback implements HttpPostTask.PostResultListener {
        @Override
        public void onRequestComplete(boolean status, String result) {
            AppLog.logDebug(5, "UpdateTravelingCountryFragment", "result:" + result);
            // Here status true means the request failed to connect, as the existing note says, so
            // nothing is saved.
            if (status) {
                //Not connected to server. Don't save.
                AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue), getString(R.string.connection_error_message));
            } else {
                if (result != null) {
                    // Any non-null reply saves the number, even "-1".
                    AppSharedPreferences.saveUpdateTravelingCountryNumber(getActivity(), fullNumber);
                    if (result.equalsIgnoreCase("-1")) {
                        AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
                    } else if (result.equalsIgnoreCase("0")) {
                        roamingResultHandler.sendMessage(new Message());
                        AppSharedPreferences.saveCallThroughRoaming(getActivity(), "0");
                        AppLog.logDebug(5, "UpdateTravelingCountryFragment", getString(R.string.did_not_available));
                    } else if (result.equalsIgnoreCase("UNSUBSCRIBE")) {
                        AppLog.logDebug(5, "UpdateTravelingCountryFragment", "Roaming already unsubscribed");
                        AppUtils.showOkDialog(getActivity(), getString(R.string.roaming_already_unsubscribed));
                        Message message = new Message();
                        Bundle data = new Bundle();
                        data.putBoolean(RoamingResultHandler.SHOW_ROAMING_FRAGMENT_KEY, true);
                        message.setData(data);
                        roamingResultHandler.sendMessage(message);
                        // The roaming screen is requested first, then local roaming state is
                        // cleared with the flag set to true.
                        new RoamingUnsubscriber(getActivity(), null).unsubscribeFromLocal(true);
                    } else {
                        roamingResultHandler.sendMessage(new Message());
                        AppSharedPreferences.saveCallThroughRoaming(getActivity(), result);
                        AppUtils.showOkDialog(getActivity(), getString(R.string.travel_country_update_successfully));
                    }
                } else {
                    AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
                }
            }
        }
    }
}
