/*
 * Lets the user pick a country and asks the server for that country's roaming packages. The
 * country arrives as a content URI in the fragment arguments. onCreateView reads the country's
 * name, code and ISO through the content resolver and shows its flag, and onResume puts the name
 * into the input box. Tapping the box opens the country list. Submitting posts the user id and
 * ISO, and PackInfoCallback parses the reply. A non-empty package list goes to PackageHandler as a
 * message, and the handler opens ChoosePackageFragment; the handler is attached in onCreate, held
 * in onPause, released in onResume and detached in onDestroy.
 */
package com.welnelin.app.roamingpackage;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.CountryListFragment;
import com.welnelin.app.Utility.QueuedHandler;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.HttpPostTask.PostResultListener;
import com.welnelin.app.net.JSONReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseCountryFragment extends Fragment implements View.OnClickListener {

    /**
     * Single handler for this fragment's lifetime. The network callback sends its result here
     * instead of changing fragments itself, and the handler performs the transaction on the
     * activity it was given.
     */
    private final PackageHandler packHandler = new PackageHandler();
    private EditText countryInput;
    private Button submitButton;
    private ImageView flagImage;
    /**
     * The three country fields stay null until loadCountryFromArguments finds a row. While
     * countryIso is null, fetchPackages sends nothing.
     */
    private String countryName = null;
    private String countryCode = null;
    private String countryIso = null;
    /**
     * Filled by PackInfoCallback from the server reply; set back to null when parsing fails.
     */
    ArrayList<RoamingPackageModel> packList = null;

    /**
     * Load country name and flag from fragment arguments
     */
    public void loadCountryFromArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // With no arguments or no "uri" entry the country fields stay null, so the input box
            // shows empty text and submit raises the validation dialog.
            Uri uri = (Uri) args.getParcelable("uri");
            if (uri != null) {
                String[] projection = {"_id", "countryName", "countryCode", "countryISO"};
                ContentResolver resolver = getActivity().getContentResolver();
                Cursor cursor = resolver.query(uri, projection, null, null, null);
                if (cursor != null) {
                    // Only the first row of the query is read.
                    cursor.moveToFirst();
                    countryName = cursor.getString(cursor.getColumnIndexOrThrow("countryName"));
                    countryCode = cursor.getString(cursor.getColumnIndexOrThrow("countryCode"));
                    countryIso = cursor.getString(cursor.getColumnIndexOrThrow("countryISO"));
                    // The cursor can be closed before showFlag because the three values are
                    // already copied into fields.
                    cursor.close();
                    showFlag(countryIso, countryName);
                }
            }
        }
    }

    /**
     * Show flag for country
     */
    public void showFlag(String countryIso, String countryName2) {
        flagImage.setVisibility(View.VISIBLE);
        // The drawable name is derived from the ISO and the name by AppUtils.normalizeKey.
        // getIdentifier returns 0 when no such drawable exists, which selects the noflag image.
        String fileNameKey = "drawable/" + AppUtils.normalizeKey(countryIso, countryName2);
        // The name already carries the "drawable/" type prefix, so only the package is supplied
        // separately.
        int identifier = getResources().getIdentifier(fileNameKey, null, AppUtils.getAppPackageName((Context) getActivity()));
        if (identifier != 0) {
            flagImage.setImageResource(identifier);
        } else {
            flagImage.setImageResource(R.drawable.noflag);
        }
    }

    /**
     * Gets packages info
     */
    public void fetchPackages() {
        AppLog.logDebug(5, "ChooseCountryFragment", "getPackage");
        // When no country was loaded, nothing is posted and no dialog is shown.
        if (countryIso != null) {
            AppLog.logDebug(5, "ChooseCountryFragment", "countryIso : " + countryIso);
            JSONObject data = new JSONObject();
            try {
                // The request body holds the stored user id under "tnumber" and the ISO under
                // "countryISO".
                data.put("tnumber", AppSharedPreferences.getUserId(getActivity()));
                data.put("countryISO", countryIso);
                PostResultListener packCallback = new PackInfoCallback();

                // The progress dialog is handed to HttpPostTask together with the callback. The
                // outcome arrives later in PackInfoCallback.onRequestComplete.
                ProgressDialog progressDialog = HttpPostTask.createProgressDialog(getActivity());
                HttpPostTask.startPost(getActivity(), packCallback, progressDialog, data, ApiEndpoints.packInfoUrl);
            } catch (JSONException ex) {
                AppLog.logWarning(5, "ChooseCountryFragment", ex);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The country box works as a button: tapping it opens the country list in
            // R.id.container, and the back stack entry lets Back return here.
            case R.id.countryName:
                Map<String, String> countryInputEventData = new HashMap<>();
                countryInputEventData.put("Action", "Select Country");
                AnalyticsTracker.logEvent("Roaming Package", countryInputEventData);

                CountryListFragment countryListFragment = new CountryListFragment();
                Bundle args = new Bundle();
                args.putString("caller_class_tag", "ChooseCountryFragment");
                countryListFragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, countryListFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.submit:
                // Empty text means no country was loaded from the arguments, so a validation
                // dialog is shown instead of a request.
                if (countryInput.getText().length() != 0) {
                    fetchPackages();

                    Map<String, String> submitEventData = new HashMap<>();
                    submitEventData.put("Action", "Submit");
                    AnalyticsTracker.logEvent("Roaming Package", submitEventData);
                } else {
                    AppUtils.showOkDialog(getActivity(), getString(R.string.title_validation_error), getString(R.string.please_select_country));
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails if the host activity is not MainActivity. The exception is only logged,
        // and creation continues with the drawer left as it was.
        try {
            ((MainActivity) getActivity()).setDrawerEnabled(false);
        } catch (Exception ex) {
            AppLog.logWarning(5, "ChooseCountryFragment", ex);
        }
        // The activity is attached here so that deliverMessage has a FragmentActivity to run the
        // transaction on.
        packHandler.attachActivity(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_roaming_package, container, false);

        countryInput = (EditText) view.findViewById(R.id.countryName);
        countryInput.setOnClickListener(this);

        submitButton = (Button) view.findViewById(R.id.submit);
        submitButton.setOnClickListener(this);

        flagImage = (ImageView) view.findViewById(R.id.flagImageView);

        loadCountryFromArguments();

        return view;
    }

    /**
     * Static, so it keeps no reference to the fragment. The message bundle, which holds
     * "IncomingPackList", becomes the arguments of the new ChoosePackageFragment.
     */
    static class PackageHandler extends QueuedHandler {
        @Override
        protected final void deliverMessage(FragmentActivity activity, Message message) {
            Bundle data = message.getData();

            Fragment chooseRoamingPackageFragment = new ChoosePackageFragment();
            chooseRoamingPackageFragment.setArguments(data);

            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, chooseRoamingPackageFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching in onDestroy pairs with attachActivity in onCreate.
        packHandler.detachActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with releaseQueue in onResume.
        packHandler.holdQueue();
    }

    @Override
    public void onResume() {
        super.onResume();
        packHandler.releaseQueue();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null countryName leaves the box empty, which TextView treats the same as empty
                // text.
                countryInput.setText(countryName);
            }
        });
    }

    /**
     * Inner class, so it reaches the fragment's getActivity and packHandler. An error flag shows a
     * connectivity dialog, and a null result or a parse failure shows a server-error dialog. A
     * reply equal to "[]", ignoring case, shows the no-package dialog.
     */
    public class PackInfoCallback implements PostResultListener {
        @Override
        public void onRequestComplete(boolean error, String result) {
            AppLog.logDebug(5, "ChooseCountryFragment", "GetIncomingPackInfo result:" + result);
            if (error) {
                AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue), getString(R.string.connection_error_message));
            } else {
                if (result != null) {
                    if (!result.equalsIgnoreCase("[]")) {
                        try {
                            packList = JSONReader.parseRoamingPackages(result);
                        } catch (JSONException e) {
                            AppLog.logWarning(5, "ChooseCountryFragment", e);
                            packList = null;
                            AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
                        }

                        //Go to next page
                        if (packList != null && packList.size() != 0) {
                            Bundle data = new Bundle();
                            data.putParcelableArrayList("IncomingPackList", packList);

                            Message msg = new Message();
                            msg.setData(data);
                            // The message reaches PackageHandler.deliverMessage, which performs
                            // the screen change.
                            packHandler.sendMessage(msg);
                        }
                    } else {
                        AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.no_package));
                    }
                } else {
                    AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
                }
            }
        }
    }
}
