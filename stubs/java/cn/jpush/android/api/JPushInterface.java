/* Stand-in for the push SDK (cn.jpush), whose cloud push service can't be had here: it keeps whether push is on, and sends nothing. */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	static boolean debugMode = false;
	static boolean stopped = false;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/**
	 * Empty; JPush's real init starts its push service.
	 */
	public static void init(Context context) {
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}
}
