/*
 * Static logging helpers that write every message under the one tag held in TAG. They use info
 * level for start, close and network failures, error level for setup problems such as a missing
 * APPID, activity or permission, and warn level for exceptions. logStart reads AdState.sdkVersion
 * and AdState.appId when it is called, so both should be set before it runs.
 */
package com.mt.airad;

import android.util.Log;

class AirLog {
	private static String TAG = "airAD";

	protected static void logStart() {
		Log.i(TAG, "[ airAD start! ]");
		Log.i(TAG, "[ SDK version is " + AdState.sdkVersion + " ]");
		Log.i(TAG, "[ Your APPID is " + AdState.appId + " ]");
		Log.i(TAG, "[ Technology support, if need, please email to support@mail.example, Thank you ]");
	}
	
	protected static void logOnlineFailed() {
		Log.i(TAG, "[ Online failed,please check network connection. ]");
	}
	
	protected static void logAdRequestFailed() {
		Log.i(TAG, "[ Ad request failed,please check network connection. ]");
	}

	protected static void logClosed() {
		Log.i(TAG, "[ airAD closed ]");
	}

	protected static void logInfo(String msg) {
		Log.i(TAG, msg);
	}

	protected static void logError(String msg) {
		Log.e(TAG, msg);
	}

	protected static void logMissingActivity() {
		Log.e(TAG, "[ Please add the Activity ( \"com.mt.airad.MultiAD\" ) in your AndroidManifest.xml ]");
	}

	protected static void logMissingPermission(String permission) {
		Log.e(TAG, "[ Please add the Permission ( \"" + permission + "\" ) in your AndroidManifest.xml ]");
	}

	protected static void logException(String ex) {
		Log.w(TAG, "[ AirAD throw an Exception " + ex + "]");
	}
}
