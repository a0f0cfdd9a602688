package com.eldera.gamebox.help;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device is online, and on which kind of network. */
public class NetUtil {
	public static final int WIFI = 1;
	public static final int MOBILE = 2;

	/**
	 * -1 with no connected network, MOBILE on a mobile (2G/3G/4G) network, WIFI on any other
	 * connected network (wifi, ethernet).
	 */
	public static int getAPNType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			// -1 matches neither constant, so callers that check only for MOBILE treat an offline
			// device like wifi.
			return -1;
		}
		// Every connected non-mobile type, ethernet and bluetooth included, counts as WIFI.
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? MOBILE : WIFI;
	}
}
