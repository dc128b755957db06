/*
 * Shows the per-minute outgoing call rates between a calling-from country and a calling-to
 * country. Tapping either country row starts OutgoingCountryListActivity for a result, with
 * request code 1 for the from side and 2 for the to side. onActivityResult passes the returned
 * "country_uri" and that code to loadCountry, which reads the country, updates its label and flag,
 * and then calls updateRates. updateRates reads the local CheckRatesTable rows for both ISO codes,
 * fills six rate labels and logs an analytics event. The rate section stays hidden until a home
 * country name is known and a calling-to country has been chosen.
 */
package com.welnelin.app.checkrates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.buycredits.BuyCreditsActivity;
import com.welnelin.app.database.calllog.CheckRatesTable;
import com.welnelin.app.subscription.Country;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OutgoingRatesFragment extends Fragment implements OnClickListener
{

    /**
     * toCountry stays null until a country comes back for request code 2, and updateRates reads it
     * only after callingToText has been filled.
     */
    Country fromCountry = null;
    Country toCountry = null;
    private TextView callingFromText;
    private TextView callingToText;
    LinearLayout fromCountryLayout;
    RelativeLayout toCountryLayout;
    private ImageView fromCountryFlag;
    private ImageView toCountryFlag;
    /**
     * Set only by detectUserCountry, and updateRates shows nothing while it is null.
     */
    String homeCountryName = null;
    private String currencySymbol = "$";

    private Button buyCreditButton;

    private TextView landlineAjuraText;
    private TextView mobileAjuraText;
    private TextView landlineCallbackText;
    private TextView mobileCallbackText;
    private TextView landlineCalloutText;
    private TextView mobileCalloutText;
    /**
     * Built when the field is initialised, from the currencySymbol value declared just above, so a
     * later change to currencySymbol does not reach this format; for example, 2.5 formats as "$
     * 2.5/min", with up to three decimals.
     */
    DecimalFormat rateFormat = new DecimalFormat(currencySymbol + " ##.###/min");
    private ArrayList<RateItem> fromRates;
    private ArrayList<RateItem> toRates;
    /**
     * Holds the ISO of the last country read by loadCountry, whichever side it was picked for.
     */
    String selectedCountryIso = null;
    /**
     * Filled by updateRates, and -1.0 when the country has no row of that call type.
     */
    Double fromMobileRate;
    Double fromLandlineRate;
    Double toMobileRate;
    Double toLandlineRate;
    private TextView outgoingRateNoteText;
    private RelativeLayout ratesLayout;

    /**
     * which is the request code: 1 replaces the calling-from country, 2 replaces the calling-to
     * country, and any other value only re-runs updateRates.
     */
    private void loadCountry(Uri uri, final int which)
    {
        // fromCountry starts as the home country and then keeps the calling-from country picked in
        // case 1.
        if (fromCountry == null)
            detectUserCountry();

        // A null URI skips both the lookup and the rate refresh.
        if (uri != null)
        {
            String[] projection = new String[]{
                    "_id",
                    "destinationName",
                    "countryISO"
            };

            Cursor cur = getActivity().getContentResolver().query(uri,
                    projection, null, null, null);

            if (cur != null)
            {
                // Only the first row of the result is read.
                cur.moveToFirst();

                String countryName = cur
                        .getString(cur
                                .getColumnIndexOrThrow("destinationName"));

                selectedCountryIso = cur.getString(cur
                        .getColumnIndexOrThrow("countryISO"));

                Country c = new Country(countryName);
                c.setCountryIso(selectedCountryIso);

                switch (which)
                {
                    case 1:
                        callingFromText.setText(countryName);
                        setCountryFlag("from_country", selectedCountryIso, countryName);
                        fromCountry = c;
                        break;

                    case 2:
                        callingToText.setText(countryName);
                        setCountryFlag("to_country", selectedCountryIso, countryName);
                        toCountry = c;
                        break;
                }

                cur.close();
            }

            // Failures inside updateRates, such as a ratePerMin string that Double.valueOf cannot
            // parse, are logged as a warning instead of crashing the fragment.
            try
            {
                updateRates();
            }
            catch (Exception e)
            {
                AppLog.logWarning(5, "OutgoingRatesFragment", e);
            }
        }

    }

    /**
     * Shows or hides the rate section and, when shown, recomputes every label from the stored
     * rates of both selected countries.
     */
    private void updateRates()
    {
        // homeCountryName is set only through detectUserCountry, which loadCountry calls while
        // fromCountry is null.
        if (homeCountryName != null && callingToText.getText().length() != 0)
        {
            ratesLayout.setVisibility(View.VISIBLE);
            outgoingRateNoteText.setVisibility(View.VISIBLE);

            // Type 1 is mobile and type 2 is landline. When several rows share a type, the last
            // one wins. When no row has a type, the field is -1 and is shown as "NA".
            fromMobileRate = fromLandlineRate = toMobileRate = toLandlineRate = -1.0;
            fromRates = queryRates(fromCountry);
            for (int i = 0; i < fromRates.size(); i++)
            {
                RateItem rate = fromRates.get(i);
                if (rate.type == 1)
                {
                    fromMobileRate = Double.valueOf(rate.ratePerMin);
                } else if (rate.type == 2)
                {
                    fromLandlineRate = Double.valueOf(rate.ratePerMin);
                }
            }

            toRates = queryRates(toCountry);
            for (int i = 0; i < toRates.size(); i++)
            {
                RateItem rate = toRates.get(i);
                if (rate.type == 1)
                {
                    toMobileRate = Double.valueOf(rate.ratePerMin);
                } else if (rate.type == 2)
                {
                    toLandlineRate = Double.valueOf(rate.ratePerMin);
                }
            }

            // A rate of -1 is shown as "NA"
            landlineAjuraText.setText(rateFormat.format(toLandlineRate).replace(rateFormat.format(-1), "NA"));

            // The callback rate is the calling-from mobile rate plus the calling-to rate, for
            // example 1.25 + 0.5 = 1.75, shown as "$ 1.75/min". If either side is -1, "NA" is
            // written directly, because the sum would otherwise be shown as a number such as -0.5.
            Double landlineCallbackTotal = fromMobileRate + toLandlineRate;
            landlineCallbackText.setText(fromMobileRate == -1 || toLandlineRate == -1 ? "NA" : rateFormat.format(landlineCallbackTotal));

            // The callout labels start as copies of the calling-to rates and may be overridden
            // just below.
            landlineCalloutText.setText(rateFormat.format(toLandlineRate).replace(rateFormat.format(-1), "NA"));

            mobileAjuraText.setText(rateFormat.format(toMobileRate).replace(rateFormat.format(-1), "NA"));

            Double mobileCallbackTotal = fromMobileRate + toMobileRate;
            mobileCallbackText.setText(fromMobileRate == -1 || toMobileRate == -1 ? "NA" : rateFormat.format(mobileCallbackTotal));

            mobileCalloutText.setText(rateFormat.format(toMobileRate).replace(rateFormat.format(-1), "NA"));

            // Unless getDidStatus returns 1 for the calling-from ISO, both callout labels are
            // forced to "NA".
            if (AppUtils.getDidStatus(getActivity(), fromCountry.getCountryIso()) != 1)
            {
                mobileCalloutText.setText("NA");
                landlineCalloutText.setText("NA");
            }

            // These locals shadow the Country fields, which is why the fields are reached through
            // this. The analytics event is sent only when both names are non-null.
            String fromCountry = this.fromCountry.getCountryName();
            String toCountry = this.toCountry.getCountryName();
            if (fromCountry != null && toCountry != null)
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Action", "Outgoing");
                params.put("Calling From", fromCountry);
                params.put("Calling To", toCountry);

                AnalyticsTracker.logEvent("Check Rates", params);
            }
        } else
        {
            ratesLayout.setVisibility(View.GONE);
            outgoingRateNoteText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns one RateItem per CheckRatesTable row whose countryISO equals the country's ISO, or
     * an empty list when there are no rows or the cursor is null. The country must be non-null.
     */
    public ArrayList<RateItem> queryRates(Country country)
    {
        ArrayList<RateItem> rates = new ArrayList<>();

        String[] projection = new String[]{
                "destinationName",
                "callType",
                "ratePerMin"
        };

        String selectionClause = "countryISO=?";
        String countryIso = country.getCountryIso();
        String[] selectionArgs = {
                countryIso
        };
        Cursor cur = getActivity().getContentResolver().query(
                CheckRatesTable.CONTENT_URI, projection, selectionClause,
                selectionArgs, null);

        if (cur != null && cur.getCount() != 0 && cur.moveToFirst())
        {
            do
            {
                String ratePerMin = cur.getString(cur.getColumnIndex("ratePerMin"));
                String callType = cur.getString(cur.getColumnIndex("callType"));
                // The type defaults to 1, so a callType that is neither "Mobile" nor "Landline"
                // (compared ignoring case) is counted as mobile.
                int type = 1;
                if (callType.equalsIgnoreCase("Mobile"))
                {
                    type = 1;
                } else if (callType.equalsIgnoreCase("Landline"))
                {
                    type = 2;
                }
                rates.add(new RateItem(type, ratePerMin));
            } while (cur.moveToNext());
        }
        if (cur != null)
            cur.close();
        return rates;
    }

    /**
     * Sets the calling-from country to the user's stored home country.
     */
    public void detectUserCountry()
    {

        // The country name and dialling code are both derived from the stored ISO, and the name
        // also becomes homeCountryName, which updateRates requires.
        String iCode = AppSharedPreferences.getCountryIso(getActivity());

        homeCountryName = AppUtils.getCountryName(getActivity(), iCode);

        fromCountry = new Country(homeCountryName);
        fromCountry.setCountryCode(AppUtils.getCountryCodeByIso(getActivity(), iCode));
        fromCountry.setCountryIso(iCode);

        AppLog.logDebug(5, "OutgoingRatesFragment", "cCode : "
                + fromCountry.getCountryCode());
        AppLog.logDebug(5, "OutgoingRatesFragment", "iCode : "
                + fromCountry.getCountryIso());
        AppLog.logDebug(5, "OutgoingRatesFragment", "cName : "
                + fromCountry.getCountryName());
    }

    /**
     * parent "from_country" (compared ignoring case) selects the from flag, and any other value
     * selects the to flag.
     */
    public void setCountryFlag(String parent, String iso, String countryName)
    {
        String countryKey = AppUtils.normalizeKey(iso, countryName);

        String resource = "drawable/" + countryKey;
        // getIdentifier returns 0 when no drawable has the normalised key as its name, and that
        // case falls back to noflag below.
        int resId = getResources().getIdentifier(resource, null,
                AppUtils.getAppPackageName((Context) getActivity()));

        if (parent.equalsIgnoreCase("from_country"))
        {
            fromCountryFlag.setVisibility(View.VISIBLE);
            if (resId != 0)
            {
                fromCountryFlag.setImageResource(resId);
            } else
            {
                fromCountryFlag.setImageResource(R.drawable.noflag);
            }

        } else
        {
            toCountryFlag.setVisibility(View.VISIBLE);
            if (resId != 0)
            {
                toCountryFlag.setImageResource(resId);
            } else
            {
                toCountryFlag.setImageResource(R.drawable.noflag);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);
        AppLog.logDebug(4, "OutgoingRatesFragment", "onActivityResult");
        // Only RESULT_OK is handled, so a cancelled picker leaves the current selection and rates
        // unchanged.
        switch (resultCode)
        {
            case Activity.RESULT_OK:
            {
                Uri uri = data.getParcelableExtra("country_uri");

                AppLog.logDebug(4, "OutgoingRatesFragment", "Country uri" + uri);

                // The request code is passed on as which, so the codes started in onClick decide
                // which side is replaced.
                loadCountry(uri, requestCode);
                break;
            }
        }
    }

    @Override
    public void onClick(final View view)
    {
        switch (view.getId())
        {
            case R.id.from_country_layout:
            {
                // Request codes 1 and 2 must match the cases in loadCountry.
                startActivityForResult(new Intent(getActivity(),
                        OutgoingCountryListActivity.class), 1);
            }
            break;
            case R.id.to_country_layout:
            {
                startActivityForResult(new Intent(getActivity(),
                        OutgoingCountryListActivity.class), 2);
            }
            break;
            case R.id.buyCredit:
            {
                startActivity(new Intent(getActivity(), BuyCreditsActivity.class));
            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_outgoing_rates, container, false);

        // Both country rows and the buy-credit button share this fragment as their click listener.
        fromCountryLayout = (LinearLayout) rootView.findViewById(R.id.from_country_layout);
        toCountryLayout = (RelativeLayout) rootView.findViewById(R.id.to_country_layout);

        fromCountryLayout.setOnClickListener(this);
        toCountryLayout.setOnClickListener(this);
        callingFromText = (TextView) rootView.findViewById(R.id.calling_from);
        callingToText = (TextView) rootView.findViewById(R.id.calling_to);
        ratesLayout = (RelativeLayout) rootView.findViewById(R.id.rates_layout);

        fromCountryFlag = (ImageView) rootView.findViewById(R.id.fromCountryFlag);
        toCountryFlag = (ImageView) rootView.findViewById(R.id.toCountryFlag);

        landlineAjuraText = (TextView) rootView.findViewById(R.id.textLandlineAjuraout);
        mobileAjuraText = (TextView) rootView.findViewById(R.id.textMobileAjuraout);
        landlineCallbackText = (TextView) rootView.findViewById(R.id.textLandlineCallback);
        mobileCallbackText = (TextView) rootView.findViewById(R.id.textMobileCallback);
        landlineCalloutText = (TextView) rootView.findViewById(R.id.textLandlineCallout);
        mobileCalloutText = (TextView) rootView.findViewById(R.id.textMobileCallout);

        outgoingRateNoteText = (TextView) rootView.findViewById(R.id.outgoingRateAlertNote);

        buyCreditButton = (Button) rootView.findViewById(R.id.buyCredit);
        buyCreditButton.setOnClickListener(this);

        // No rates are computed here, so the rate section keeps the layout's own visibility until
        // the first updateRates.
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * type is 1 for mobile and 2 for landline, as set by queryRates. ratePerMin is kept as text
     * and parsed only in updateRates.
     */
    private class RateItem
    {
        int type;
        String ratePerMin;

        public RateItem(int type, String rate)
        {
            this.type = type;
            ratePerMin = rate;
        }
    }
}
