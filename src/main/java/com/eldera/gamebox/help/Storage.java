package com.eldera.gamebox.help;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small string settings and per-download notes, kept in one SharedPreferences file so they
 * survive restarts. A key never saved reads as "".
 */
public class Storage {
	/**
	 * Renaming the file loses every setting and note saved so far.
	 */
	private static final String FILE_NAME = "gamebox_storage";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void saveString(Context context, String key, String value) {
		// apply writes to disk in the background; a getString right after already sees the new
		// value.
		prefs(context).edit().putString(key, value).apply();
	}

	public static String getString(Context context, String key) {
		return prefs(context).getString(key, "");
	}
}
