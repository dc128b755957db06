package com.welnelin.app.Utility;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric creates this in place of WelneLinApplication (its "Test" + application name convention). The test
 * device has no Google Play services, so the advertising-id service can't be bound, as on such a phone; without
 * this Robolectric reports the bind as done and never connects, and every Facebook app-events task waits for the
 * binder for ever, until the AsyncTask pool that the app's own requests use is full.
 */
public class TestWelneLinApplication extends WelneLinApplication {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
