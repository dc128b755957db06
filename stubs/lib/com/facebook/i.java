// Stand-in for the Facebook SDK's FacebookSdk under its shrunk name com.facebook.i (the shrunk SDK
// is not served; facebook-core 4.42.0 is). Hands on to com.facebook.FacebookSdk:
//   a(Context) = sdkInitialize(Context)
package com.facebook;

import android.content.Context;

public final class i {

    private i() {
    }

    @SuppressWarnings("deprecation")
    public static void a(Context context) {
        FacebookSdk.sdkInitialize(context);
    }
}
