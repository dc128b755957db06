// Stand-in for Fabric Crashlytics' Crashlytics kit (not served): a no-op crash reporter.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
