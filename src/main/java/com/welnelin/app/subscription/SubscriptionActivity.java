/*
 * Hosts the subscription flow. On first creation it adds a SubscriptionFragment with an empty
 * argument bundle into the container, and it reports app activation and deactivation to the
 * Facebook app-events logger on resume and pause. Back presses are ignored while the OTP
 * verification fragment is visible.
 */
package com.welnelin.app.subscription;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;

public class SubscriptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialized here, before onResume calls AppEventsLogger.activateApp.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_subscription);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            SubscriptionFragment fragment = new SubscriptionFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "SubscriptionFragment").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onBackPressed() {
        try {
            // Back is blocked while the OTP verification screen is showing
            OtpVerificationFragment mOtpVerificationFragment = (OtpVerificationFragment) getSupportFragmentManager().findFragmentByTag(OtpVerificationFragment.TAG);
            if (mOtpVerificationFragment != null && mOtpVerificationFragment.isVisible()) {
                return;
            }
        } catch (Exception ex) {
            // Any failure in the lookup, such as a ClassCastException when the tag belongs to a
            // fragment of another type, is logged, and normal back handling proceeds.
            AppLog.logWarning(5, SubscriptionActivity.class.getSimpleName(), ex);
        }
        super.onBackPressed();
    }
}
