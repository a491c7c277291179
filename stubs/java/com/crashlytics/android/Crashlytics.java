// Stand-in for Fabric's Crashlytics kit, com.crashlytics.android.Crashlytics (not served): reports nothing.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}
