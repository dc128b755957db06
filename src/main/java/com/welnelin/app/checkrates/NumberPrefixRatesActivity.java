/*
 * Looks up the calling rate for a phone number while the user types it. On each edit,
 * afterTextChanged starts a rate request through PrefixRatesTask and, separately, looks up the
 * country name and flag from the number's prefix on the device. requestSeq ties each reply to the
 * edit that caused it, so onRateResult only acts on the reply to the latest edit. onRateResult
 * reads the JSON reply and shows or hides the rate row.
 */
package com.welnelin.app.checkrates;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberPrefixRatesActivity  extends AppCompatActivity implements PrefixRatesTask.PrefixRatesCallback {

    private EditText numberInput;
    private LinearLayout rateLayout;
    private TextView rateView;
    private TextView countryNameView;
    private ImageView flagView;
    ProgressBar progressBar;
    /**
     * Counts edits. The value captured when a request starts is compared when its reply arrives,
     * which drops stale replies.
     */
    private int requestSeq;

    TextWatcher numberWatcher = new TextWatcher()
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Incremented on every edit, including empty edits and edits made offline, so any
            // reply still in flight from an earlier edit is dropped. Example: typing 4 and then 44
            // gives seq 1 and seq 2. If the reply for seq 1 arrives after the second edit, 1 != 2
            // and the reply is ignored.
            final int seq = ++requestSeq;
            // Hidden first and shown again only when a request actually starts, so an empty or
            // offline edit leaves no spinner behind.
            progressBar.setVisibility(View.GONE);
            if (s == null || s.toString().trim().length() < 1 ) {
                rateLayout.setVisibility(View.GONE);
            } else {
                if (AppUtils.isNetworkAvailable(NumberPrefixRatesActivity.this)) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Each edit starts its own request on the thread pool. Responses can finish in
                    // any order, and only the response to the latest edit sets the rate row.
                    PrefixRatesTask.requestPrefixRates(NumberPrefixRatesActivity.this, new PrefixRatesTask.PrefixRatesCallback() {
                        @Override
                        public void onRateResult(boolean failed, String result) {
                            if (seq == requestSeq) {
                                NumberPrefixRatesActivity.this.onRateResult(failed, result);
                            }
                        }
                    }, s.toString());
                }
            }

            String country = null;
            try {

                // The prefix is looked up with a single leading plus. Any exception from the
                // lookup leaves country null, which falls through to the placeholder branch below.
                country = AppUtils.toIso3Country("+" + AppUtils.stripPlusAndSpaces(s.toString()));

            } catch (Exception e) {
                e.printStackTrace();
            }

            String destinationName = null;

            if(country != null) {
                destinationName = AppUtils.getCountryName(NumberPrefixRatesActivity.this, country);
            }
            // This runs whether or not a rate request started. With no matching country or name,
            // the dash placeholder is shown, the flag is hidden but keeps its space, and the rate
            // row is hidden.
            if (country != null && destinationName != null) {
                showFlag(country, destinationName);
                countryNameView.setText(destinationName);
            } else {
                countryNameView.setText("---");
                flagView.setVisibility(View.INVISIBLE);
                rateLayout.setVisibility(View.GONE);
            }
        }
    };

    public void showFlag(String iso3, String name) {
        flagView.setVisibility(View.VISIBLE);
        String key = AppUtils.normalizeKey(iso3, name);
        String res = "drawable/" + key;
        int id = getResources().getIdentifier(res, null, AppUtils.getAppPackageName(this));
        // getIdentifier returns 0 when no drawable has that name. INVISIBLE rather than GONE keeps
        // the flag's space, so the name next to it does not shift.
        if(id != 0) {
            flagView.setImageResource(id);
        }
        else {
            flagView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRateResult(boolean failed, String result) {
        try {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // A failed or null reply only hides the spinner and leaves the rate row as the last
            // reply set it. The row is shown only for errorCode 0 and a nonzero rate. For example,
            // a rate of 0.05 is shown as "$ 0.05" followed by the per-minute text. A missing key
            // throws JSONException, which is logged and changes nothing.
            if (!failed && result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int errorCode = jsonObject.getInt("errorCode");
                    AppLog.logDebug(5, "NumberPrefixRatesActivity", "errorCode:" + errorCode);
                    if(errorCode == 0) {
                        double rate = jsonObject.getDouble("rate");
                        AppLog.logDebug(5, "NumberPrefixRatesActivity", "rate:" + rate);
                        if(rate != 0) {
                            rateView.setText("$ " + rate + getString(R.string.txt_per_min));
                            rateLayout.setVisibility(View.VISIBLE);
                        }
                        else {
                            rateLayout.setVisibility(View.GONE);
                        }
                    }
                    else {
                        rateLayout.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    AppLog.logWarning(5, "NumberPrefixRatesActivity", e);
                }
            }
        }
        catch (Exception ex) {
            AppLog.logWarning(5, "NumberPrefixRatesActivity", ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_prefix_rates);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.mToolbar);
        setSupportActionBar(mToolbar);

        // Home button for back navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(R.string.check_rates);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        rateLayout = (LinearLayout) findViewById(R.id.tp_rate_layout);
        numberInput = (EditText) findViewById(R.id.numberEditText);
        rateView = (TextView) findViewById(R.id.rateTextView);
        countryNameView = (TextView) findViewById(R.id.countryNameTextView);
        flagView = (ImageView) findViewById(R.id.countryFlagImageView);
        numberInput.addTextChangedListener(numberWatcher);
        progressBar = (ProgressBar) findViewById(R.id.progressLoading);
        progressBar.setVisibility(View.GONE);
    }

}
