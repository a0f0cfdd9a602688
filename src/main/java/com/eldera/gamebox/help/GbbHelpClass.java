package com.eldera.gamebox.help;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.regex.Pattern;

/** Small helpers shared by the screens: screen size, storage paths, packages, text, files. */
public class GbbHelpClass {
	/**
	 * Scripts and styles are removed before TAG runs, because TAG alone would strip only their
	 * tags and leave their code as text. Reluctant .*? keeps two blocks from swallowing the text
	 * between them, and DOTALL lets a block span lines.
	 */
	private static final Pattern SCRIPT = Pattern.compile(
			"<script[^>]*?>.*?</script>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern STYLE = Pattern.compile(
			"<style[^>]*?>.*?</style>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern TAG = Pattern.compile("<[^>]+>");
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/** Screen width in pixels. */
	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Screen height in pixels. */
	public static int getHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** The external storage root, under which the downloads and the image cache live. */
	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().toString();
	}

	/**
	 * Shows the image at url, unless the device is on a mobile network and the user turned off
	 * "load images on 2G/3G" in the settings; then the view is left empty.
	 */
	public static void setImageLoad(Context context, String url,
			ImageLoader imageLoader, DisplayImageOptions options,
			ImageView imageView) {
		// An unsaved setting reads as "", so images load unless "false" was explicitly stored.
		// With no network, loading is still attempted.
		if (NetUtil.getAPNType(context) == NetUtil.MOBILE
				&& Storage.getString(context, "setting_loading_image_2g_3g")
						.equals("false")) {
			// A recycled row must not keep showing another item's picture.
			imageLoader.cancelDisplayTask(imageView);
			imageView.setImageDrawable(null);
			return;
		}
		imageLoader.displayImage(url, imageView, options);
	}

	/** The package name inside the APK file at apkPath, or null when it cannot be read. */
	public static String getPackageName(Context context, String apkPath) {
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
				apkPath, 0);
		// getPackageArchiveInfo gives null for a file the package manager cannot parse.
		return info == null ? null : info.packageName;
	}

	/** Whether the package is installed on the device; false for null. */
	public static boolean CheckInstall(Context context, String packageName) {
		if (packageName == null) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The text of an HTML fragment: scripts, styles and tags removed, then trimmed. */
	public static String delHTMLTag(String htmlStr) {
		htmlStr = SCRIPT.matcher(htmlStr).replaceAll("");
		htmlStr = STYLE.matcher(htmlStr).replaceAll("");
		htmlStr = TAG.matcher(htmlStr).replaceAll("");
		return htmlStr.trim();
	}

	public static boolean verifyEmail(String email) {
		return EMAIL.matcher(email).matches();
	}

	/** Size in MB of a file or of everything under a folder; 0 when it does not exist. */
	public static float getFolderSize(File file) {
		// For example, 1572864 bytes gives 1.5.
		return new GetFileSize().getFileSizes(file) / 1024f / 1024f;
	}

	/** Deletes a file, or a folder with everything under it. */
	public static void RecursionDeleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			// Children go first, because File.delete fails on a folder that still has entries.
			for (File child : children) {
				RecursionDeleteFile(child);
			}
		}
		file.delete();
	}
}
