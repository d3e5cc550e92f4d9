/*
 * Stand-in for the ad SDK's install report: no ad service can be reached here,
 * so the report is only logged.
 */
package net.metaps.sdk;

import android.util.Log;

public class Factory {

	public static void runInstallReport() {
		Log.d("AppLog", "runInstallReport");
	}
}
