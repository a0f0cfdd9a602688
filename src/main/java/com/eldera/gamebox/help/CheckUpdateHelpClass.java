package com.eldera.gamebox.help;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The app's own version, and the download of a newer APK (SettingActivity's update check). */
public class CheckUpdateHelpClass {

	/** The versionName of this app, or "" if the package manager does not know it. */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package becomes an empty string, so callers can concatenate the result
			// without a null check.
			return "";
		}
	}

	/**
	 * Downloads url into <sd>/91GameBox/download/91GameBox<version>.apk, setting the dialog's
	 * maximum to the content length and its progress to the bytes received so far.
	 */
	public static File getFileFromServer(String url, ProgressDialog pd,
			String version) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		// Must come before getContentLength below, which already opens the connection.
		conn.setConnectTimeout(8000);
		try {
			// Maximum and progress are both in bytes: the server's Content-Length, and the running
			// total read below.
			pd.setMax(conn.getContentLength());
			File dir = new File(Environment.getExternalStorageDirectory()
					+ "/91GameBox/download");
			dir.mkdirs();
			File file = new File(dir, "91GameBox" + version + ".apk");
			// Both streams close even when a read or write throws; the file stream closes first.
			try (InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int total = 0;
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					total += len;
					pd.setProgress(total);
				}
			}
			return file;
		} finally {
			// Releases the connection whether the download finished or failed.
			conn.disconnect();
		}
	}
}
