// Stand-in for the JPush client (not served): no push service; setAlias only keeps the alias.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	/** The action the app's push-open receiver listens for. */
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	private static String alias;

	public static void onPause(Context context) {
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		JPushInterface.alias = alias;
		if (callback != null) {
			callback.gotResult(0, alias, null);
		}
	}

	/** The alias last set (for tests). */
	public static String getAlias() {
		return alias;
	}
}
