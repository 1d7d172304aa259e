/*
 * Only writes one informational log line.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the update-check library that Entry calls when the launcher resumes. No update
 * server exists here, so the check finds nothing and says so in the log; it never offers an
 * update.
 */
public final class s {
    private s() {}

    public static void g(Activity activity) {
        Log.i("AV-STRONGHOLD03", "Update check: no update server in this build");
    }
}
