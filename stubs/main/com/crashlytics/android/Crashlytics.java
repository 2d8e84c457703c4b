// Stand-in for Crashlytics (not served): the crash-report kit handed to Fabric.with. It reports
// nothing outside the process.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
}
