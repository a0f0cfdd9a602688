package com.eldera.gamebox.ui;

import android.app.Application;

import com.eldera.gamebox.help.GbbHelpClass;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;

/**
 * The app's start: holds the share service used by ShareUtil and sets up the image loader, whose
 * disk cache is the folder that SettingActivity sizes and clears.
 */
public class DemoApplication extends Application {

	/**
	 * Created once, when the class loads, before onCreate runs.
	 */
	public static UMSocialService mController = new UMSocialService();

	@Override
	public void onCreate() {
		super.onCreate();
		// SettingActivity sizes and clears this same folder, so both must name it identically.
		File cacheDir = new File(GbbHelpClass.getSDPath() + "/Android/data/"
				+ "com.eldera.gamebox.ui" + "/cache/");
		// UnlimitedDiskCache never evicts, so the folder grows until it is cleared.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).diskCache(new UnlimitedDiskCache(cacheDir)).build();
		// Must run before any screen displays an image; Application.onCreate runs before the first
		// activity.
		ImageLoader.getInstance().init(config);
	}
}
