/*
 * Handles the country step of buying a number: it shows the chosen country and fetches the
 * packages on offer there. onCreateView binds the views and calls loadCountryFromUri. When the
 * arguments carry a "uri" to a country row, it reads the name and ISO, shows the flag and name,
 * and requests packages at once. Tapping the name opens a country list, and the buy button
 * requests packages for the country shown. SetCountryResponseHandler parses the packages and an
 * address-required flag, clears the "uri" argument, and replaces this screen with
 * AjuraGlobalNumberFragment.
 */
package com.welnelin.app.ajuranumber;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.CountryListFragment;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpGetTask;
import com.welnelin.app.net.JSONReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SetCountryFragment extends Fragment implements View.OnClickListener {

	private Uri countryUri = null;
	private float amount = 0;
	private String countryName = null;
    private String countryCode = null;
	private String countryIso = null;
    private String selectedCountry = null;
    private String countryKey = null;
	private Button buyButton;
	private TextView countryNameText;
	private ImageView flagImage;
	/**
	 * Set in onCreateView and used by proceedWithCountry as the context for the country-name
	 * lookup.
	 */
	private Context activity;
    /**
     * Filled from the server reply in SetCountryResponseHandler and passed on to the next
     * fragment.
     */
    ArrayList<AjuraGlobalNumberPackage> packages = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
		    MainActivity activity=(MainActivity)getActivity();
			activity.setDrawerEnabled(false);
		}catch(Exception e)
		{
			AppLog.logWarning(5,"SetCountryForAjura",e);
		}
	}

	/**
	 * Does nothing when there are no arguments, no "uri" or no cursor, so the screen then opens
	 * blank and waits for the user to pick a country.
	 */
	public void loadCountryFromUri() {
		Bundle arguments = getArguments();
		if (arguments != null) {
			countryUri = (Uri) arguments.getParcelable("uri");
			if (countryUri != null) {
				String[] columns = new String[] {
						"_id",
						"countryName",
						"countryCode",
						"countryISO" };
				Cursor countryCursor = getActivity().getContentResolver().query(
						countryUri, columns, null, null, null);
				if (countryCursor != null) {
					countryCursor.moveToFirst();

					countryName = countryCursor
							.getString(countryCursor
									.getColumnIndexOrThrow("countryName"));
					countryCode = countryCursor.getString(countryCursor
							.getColumnIndexOrThrow("countryCode"));
					countryIso = countryCursor
							.getString(countryCursor
									.getColumnIndexOrThrow("countryISO"));
					countryCursor.close();
					// A row with no ISO code shows a validation dialog instead of fetching
					// packages, because the package URL needs the ISO.
					if (countryIso != null) {
						showCountry(countryIso, countryName);
						proceedWithCountry();
					} else {
                        AppUtils.showOkDialog(getActivity(),
                                getString(R.string.title_validation_error),
                                getString(R.string.please_select_country));
					}
				}
			}
		}
	}

	/**
	 * The flag name comes from AppUtils.normalizeKey(isoCode, countryName) with a "drawable/"
	 * prefix. A name with no matching drawable gives identifier 0 and falls back to noflag.
	 */
	public void showCountry(String isoCode, String countryName) {
		countryNameText.setText(countryName);
		flagImage.setVisibility(android.view.View.VISIBLE);
        String countryImageUri=AppUtils.normalizeKey(isoCode, countryName);
        countryImageUri="drawable/"+countryImageUri;
        AppLog.logDebug(5,"SetCountryForAjura","countryImageUri : "+countryImageUri);
        int imageResource = getResources().getIdentifier(countryImageUri, null, AppUtils.getAppPackageName(getActivity()));
        AppLog.logDebug(5,"SetCountryForAjura","imageResource : "+imageResource);
        if(imageResource!=0)
            flagImage.setImageResource(imageResource);
        else
            flagImage.setImageResource(R.drawable.noflag);
	}

	public void proceedWithCountry() {
		ProgressDialog dialog = HttpGetTask.createProgressDialog(getActivity());
        AppLog.logDebug(5,"SetCountryForAjura", "countryIso : "+countryIso);
        // countryIso is set only by loadCountryFromUri. The request URL is getGlobalPackageUrl +
        // "/" + ISO, e.g. ".../XYZ" for ISO "XYZ".
        if(countryIso!=null) {
            Map<String, String> params = new HashMap<>();
            params.put("Action", "Proceed");
            params.put("Country Name", AppUtils.getCountryName(activity,countryIso));
            AnalyticsTracker.logEvent("Ajura Global Number", params);
            HttpGetTask.startFetch(getActivity(), new SetCountryResponseHandler(), dialog,
                    ApiEndpoints.getGlobalPackageUrl + "/" + countryIso);
        }
	}
	
	/**
	 * The country name text doubles as the country picker button, and the buy button is the other
	 * click source.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ajuraCountryName:
            CountryListFragment countryListFragment = new CountryListFragment();
			Bundle arguments = new Bundle();
			// These two arguments go to CountryListFragment as they stand; the tag matches the one
			// used when this fragment is added.
			arguments.putString("caller_class_tag", "SetCountryForAjura");
			arguments.putInt("did_status_extra",1);
            countryListFragment.setArguments(arguments);
            FragmentTransaction transaction= getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, countryListFragment);
            transaction.addToBackStack(null);
            transaction.commit();
			break;
		case R.id.buyAjuraNumber:
			// Validation checks only whether a country name is displayed.
			if (countryNameText.getText().length() == 0) {
                AppUtils.showOkDialog(getActivity(),
                        getString(R.string.title_validation_error),
                        getString(R.string.please_select_country));
			} else
				proceedWithCountry();
		}
	}

	public class SetCountryResponseHandler implements HttpGetTask.ResultListener
    {
		@Override
		public void onRequestComplete(boolean isError, String response) {
			AppLog.logDebug(5,"SetCountryForAjura", "result:"+response);
            if(isError){
                AppUtils.showOkDialog(getActivity(),
                        getString(R.string.title_connectivity_issue),
                        getString(R.string.connection_error_message));
            }else {
                // An empty JSON array "[]" is treated like a null reply and shows the server-error
                // dialog.
                if (response != null && !response.equals("[]")) {
                    try {
                        packages= JSONReader.parseGlobalNumberPackages(response);
                        boolean documentRequired = JSONReader.parseAddressRequired(response);
                        // Clears "uri" in this fragment's own arguments, so when Back rebuilds
                        // this view, loadCountryFromUri finds no URI and does not fetch and
                        // navigate forward again.
                        getArguments().putParcelable("uri", null);
                        AjuraGlobalNumberFragment ajuraGlobalNumberFragment = new AjuraGlobalNumberFragment();
                        Bundle arguments = new Bundle();
                        arguments.putString("countryISO", countryIso);
                        arguments.putParcelableArrayList(AjuraGlobalNumberFragment.GLOBAL_PACK_LIST_KEY, packages);
                        arguments.putBoolean(AjuraGlobalNumberFragment.DOC_REQUIRED_KEY,documentRequired);
                        ajuraGlobalNumberFragment.setArguments(arguments);
                        // commitAllowingStateLoss is used because the reply can arrive after the
                        // activity has saved its state, where a plain commit would throw
                        // IllegalStateException.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, ajuraGlobalNumberFragment)
                                .addToBackStack(null).commitAllowingStateLoss();
                    } catch (JSONException e) {
                        // A parse failure is only printed, so no dialog appears and the user stays
                        // on this screen.
                        e.printStackTrace();
                    }
                } else
                    AppUtils.showOkDialog(getActivity(),
                            getString(R.string.title_server_error),
                            getString(R.string.server_error));
            }
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setcountryforajura, container,
				false);
		activity=getActivity();
		countryNameText = (TextView) view.findViewById(R.id.ajuraCountryName);
		countryNameText.setOnClickListener(this);
		buyButton = (Button) view.findViewById(R.id.buyAjuraNumber);
		buyButton.setOnClickListener(this);
		flagImage = (ImageView) view.findViewById(R.id.flagImageView);
		// Must run after the views are found, because showCountry writes to countryNameText and
		// flagImage.
		loadCountryFromUri();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
