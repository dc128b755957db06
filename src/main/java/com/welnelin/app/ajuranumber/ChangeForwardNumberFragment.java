/*
 * Lets the user set a new forwarding number on the AjuraNumberModel passed under
 * "ajura_number_model", then sends it with UpdateForwardNumberRequest. The country comes either
 * from a country row URI under "uri" or from a contact phone URI under "contact_number_uri";
 * loadCountryArguments reads these when the view is built. onClick validates the form and calls
 * submitForwardNumber, which writes the full number and ISO code into the model before sending.
 * The lifecycleHelper given to each request follows the fragment: attached in onCreate, held in
 * onPause, released in onResume and detached in onDestroy.
 */
package com.welnelin.app.ajuranumber;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.util.Log;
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
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.CountryListFragment;

public class ChangeForwardNumberFragment extends Fragment implements View.OnClickListener {

    /**
     * Set from the arguments in onCreate, so the fragment must be created with
     * "ajura_number_model"; submitForwardNumber changes this instance in place before sending it.
     */
    public AjuraNumberModel numberModel;
    /**
     * Handed to every UpdateForwardNumberRequest this fragment builds.
     */
    public UpdateForwardNumberRequest.ShowSetCountryHandler lifecycleHelper = new UpdateForwardNumberRequest.ShowSetCountryHandler();
    LinearLayout forwardingNumberGroup;
    TextView countryNameView;
    TextView countryCodeView;
    private ImageView flagImage;
    private EditText numberInput;
    private Button changeButton;
    private Button cancelButton;
    /**
     * Filled together with countryCode and isoCode from the country row, and kept in fields so
     * onResume can put the name and code back on the views.
     */
    private String countryName = null;
    private String countryCode = null;
    /**
     * Left null when no country row was loaded, which makes submitForwardNumber take the typed
     * number whole and derive its ISO from it.
     */
    private String isoCode;
    /**
     * Non-null only after a contact number was loaded; it lets onClick accept the form with an
     * empty country code.
     */
    private String localNumber = null;

    /**
     * Looks up the phone row whose _ID is the URI's last path segment and, if one exists, puts its
     * cleaned number into the input. It hides the country code view and the forwarding group, so
     * the number is sent with no country code added and is expected to start with its own.
     */
    private void loadContactNumber(Uri contactData) {
        String id = contactData.getLastPathSegment();
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, ContactsContract.CommonDataKinds.Phone._ID + "=?",
                new String[] { id }, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = cursor.getString(idx);
                Log.d("TestActivity", String.format("The selected phone number is: %s", number));

                if (!number.isEmpty() || number.length() != 0) {
                    // Keeps only digits and '+': for example "(012) 345-678" becomes "012345678",
                    // and the single '0' is then dropped, giving "12345678".
                    localNumber = number.replaceAll("[^0-9+]", "");
                    // strip an international "00" prefix or a single national "0" prefix
                    if (localNumber.startsWith("00")) {
                        localNumber = localNumber.substring(2);
                    } else if (localNumber.startsWith("0")) {
                        localNumber = localNumber.substring(1);
                    }
                    numberInput.setText(localNumber);

                    countryCodeView.setVisibility(View.GONE);
                    forwardingNumberGroup.setVisibility(View.GONE);
                }
            }
            // Closed whether or not a row matched.
            cursor.close();
        }
    }

    /**
     *  Load the country details (country name, code, and ISO code)
     */
    public void loadCountryArguments() {

        // A "uri" argument takes precedence, and "contact_number_uri" is read only when "uri" is
        // absent, so the two sources are never combined.
        Bundle args = getArguments();
        if (args != null) {
            Uri uri = args.getParcelable("uri");
            if (uri != null) {
                String[] projection = new String[] {
                        "_id", "countryName", "countryCode", "countryISO" };

                Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    // Only the first row is read.
                    cursor.moveToFirst();
                    countryName = cursor.getString(cursor.getColumnIndexOrThrow("countryName"));
                    countryCode = cursor.getString(cursor.getColumnIndexOrThrow("countryCode"));
                    isoCode = cursor.getString(cursor.getColumnIndexOrThrow("countryISO"));
                    cursor.close();

                    countryNameView.setText(countryName);
                    // onClick reads this text back as the country code, after passing it through
                    // AppUtils.stripPlusAndSpaces.
                    countryCodeView.setText("+" + countryCode);
                    showCountryFlag(isoCode, countryName);
                }
            } else {
                uri = args.getParcelable("contact_number_uri");
                if (uri != null) {
                    loadContactNumber(uri);
                }
            }
        }
    }

    /**
     * With isoCode null the number is stored whole and its ISO comes from "+" plus the number.
     * Otherwise the country code is put in front of the number and the chosen isoCode is used. The
     * countryCode parameter is the stripped view text, not the field of the same name.
     */
    public void submitForwardNumber(String countryCode, String number) {

        if (this.isoCode == null) {
            this.numberModel.setForwardNumber(number);
            String iso = AppUtils.toIso3Country("+" + number);
            this.numberModel.setCountryIso(iso);
        }
        else {
            try {

                String sFinalNumber = null;

                // A leading '-' on the code is dropped: "-1" with "5551234" gives "15551234",
                // while "44" with "2079460000" gives "442079460000".
                if (countryCode.charAt(0) == '-') {
                    sFinalNumber = countryCode.substring(1) + number;
                } else {
                    sFinalNumber = countryCode + number;
                }

                this.numberModel.setForwardNumber(sFinalNumber);
                this.numberModel.setCountryIso(isoCode);

            } catch (Exception e) {
                // errors while building the number are ignored
            }
        }

        // Built and sent on both paths, after the model has been updated.
        UpdateForwardNumberRequest numberUpdater = new UpdateForwardNumberRequest(getActivity(),
                this.numberModel, this.lifecycleHelper);
        numberUpdater.sendUpdateForwardNumber();
    }

    /**
     * Looks up a drawable named by AppUtils.normalizeKey from the ISO code and the country name.
     * getIdentifier returns 0 when no such resource exists, and then the noflag image is shown.
     */
    public void showCountryFlag(String countryIsoCode, String countryName) {

        flagImage.setVisibility(View.VISIBLE);
        String url = "drawable/" + AppUtils.normalizeKey(countryIsoCode, countryName);
        int NoFlagImageId = this.getResources().getIdentifier(url, null, AppUtils.getAppPackageName((Context)getActivity()));

        if (NoFlagImageId != 0) {
            flagImage.setImageResource(NoFlagImageId);
        }
        else {
            flagImage.setImageResource(R.drawable.noflag);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.ajuraCountryName:
                // Puts the country list in R.id.container in place of this fragment, tagging the
                // caller as "ForwardAjuraNumber", and adds the change to the back stack so Back
                // returns here.
                CountryListFragment countryListFragment = new CountryListFragment();
                Bundle args = new Bundle();
                args.putString("caller_class_tag", "ForwardAjuraNumber");
                countryListFragment.setArguments(args);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, countryListFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.changeForwardNumber:
                String countryCode = AppUtils.stripPlusAndSpaces(countryCodeView.getText().toString());
                String number = AppUtils.stripPlusAndSpaces(numberInput.getText().toString());

                // The checks run in this order and each ends the click with a dialog. A country or
                // a contact number is required first, then a non-empty number, then at least 7
                // characters: "123456" is refused and "1234567" passes. The input is capped at 15
                // characters by the filter set in onCreateView.
                if (countryCode.equalsIgnoreCase("") && this.localNumber == null) {
                    AppUtils.showOkDialog(getActivity(), getActivity().getString(R.string.title_validation_error),
                            getActivity().getString(R.string.select_forwarding_country_name));
                    return;
                }

                if (number.length() == 0) {
                    AppUtils.showOkDialog(getActivity(), getActivity().getString(R.string.title_validation_error),
                            getActivity().getString(R.string.enter_forward_number));
                    return;
                }

                if (number.length() < 7) {
                    AppUtils.showOkDialog(getActivity(), getActivity().getString(R.string.title_validation_error),
                            getActivity().getString(R.string.enter_valid_forwarding_number));
                    return;
                }

                submitForwardNumber(countryCode, number);

                break;
            case R.id.cancelForwardNumber:
                try {
                    // Pops the top back stack entry; a failure is only logged.
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e) {
                    AppLog.logWarning(Log.WARN, "ChangeForwardNumber", e);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attached before onClick can start any request.
        this.lifecycleHelper.attachActivity(this.getActivity());

        // getArguments() must be non-null here; MyAjuraNumberFragment supplies this key when it
        // opens this screen.
        this.numberModel = (AjuraNumberModel)getArguments().getParcelable("ajura_number_model");

        // Turns the drawer off while this screen is shown; a host that is not a MainActivity is
        // logged instead of crashing.
        try {
            ((MainActivity) getActivity()).setDrawerEnabled(false);
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, "ChangeForwardNumber", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        AppLog.logDebug(Log.WARN, "ChangeForwardNumber", "On create view");

        View view = inflater.inflate(R.layout.change_forward_number, container, false);

        this.forwardingNumberGroup = (LinearLayout) view.findViewById(R.id.forwardingNumberViewGroup);
        this.changeButton = (Button) view.findViewById(R.id.changeForwardNumber);
        this.cancelButton = (Button) view.findViewById(R.id.cancelForwardNumber);
        this.flagImage = (ImageView) view.findViewById(R.id.flagImageView);
        this.countryNameView = (TextView) view.findViewById(R.id.ajuraCountryName);
        this.countryCodeView = (TextView) view.findViewById(R.id.ajuraCountryCode);
        this.numberInput = (EditText) view.findViewById(R.id.ajuraInsertNumber);
        this.numberInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });

        this.changeButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.countryNameView.setOnClickListener(this);

        // Must run after the views above are bound, since it writes into them.
        loadCountryArguments();
        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Pairs with attachActivity in onCreate.
        this.lifecycleHelper.detachActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Held here and released again in onResume.
        this.lifecycleHelper.holdQueue();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.lifecycleHelper.releaseQueue();
        // Puts the loaded country back on the views; skipped when no country row has been loaded.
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
}
