// Stand-in for the Facebook SDK's AppEventsLogger under its shrunk name com.facebook.a.a_2 (the
// shrunk SDK is not served; facebook-core 4.42.0 is). Hands on to
// com.facebook.appevents.AppEventsLogger:
//   a(Application) = activateApp(Application), a(Context) = activateApp(Context),
//   b(Context) = deactivateApp(Context), c(Context) = newLogger(Context)
package com.facebook.a;

import android.app.Application;
import android.content.Context;

import com.facebook.appevents.AppEventsLogger;

public final class a_2 {

    private a_2() {
    }

    public static void a(Application application) {
        AppEventsLogger.activateApp(application);
    }

    @SuppressWarnings("deprecation")
    public static void a(Context context) {
        AppEventsLogger.activateApp(context);
    }

    @SuppressWarnings("deprecation")
    public static void b(Context context) {
        AppEventsLogger.deactivateApp(context);
    }

    public static AppEventsLogger c(Context context) {
        return AppEventsLogger.newLogger(context);
    }
}
