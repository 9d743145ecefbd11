// Stand-in for Crashlytics Answers (com.crashlytics.android.answers), not the real library: a kit that records nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
