// Stand-in for a class of Google Analytics v4 under its shrunk name "e" (not served). The app only
// declares a field of this type and never uses it, so it has no members.
package com.google.android.gms.analytics;

public class e {
}
