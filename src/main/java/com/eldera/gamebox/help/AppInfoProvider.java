/*
 * Lists the installed apps that filterApp accepts, with their icon, label, version name and APK
 * file size. getAllApps asks the PackageManager for every package, filters each one and measures
 * its source APK through GetFileSize, which also formats the byte count.
 */
package com.eldera.gamebox.help;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.eldera.gamebox.model.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppInfoProvider {
	private PackageManager packageManager;

	public AppInfoProvider(Context context) {
		this.packageManager = context.getPackageManager();
	}

	public List<AppInfo> getAllApps() {
		List<AppInfo> list = new ArrayList<AppInfo>();
		List<PackageInfo> packageInfos = packageManager
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);// 获取包信息
		for (PackageInfo packageInfo : packageInfos) {
			AppInfo myAppInfo = new AppInfo();

			String packageName = packageInfo.packageName;

			ApplicationInfo applicationInfo = packageInfo.applicationInfo;// 获取应用信息
			if (filterApp(applicationInfo)) {
				Drawable icon = applicationInfo.loadIcon(packageManager);
				String versionName = packageInfo.versionName;
				String appName = applicationInfo.loadLabel(packageManager)
						.toString();

				GetFileSize getFileSize = new GetFileSize();
				File file = new File(applicationInfo.sourceDir);
				// If measuring the APK throws, the size stays 0 and the app is still listed with
				// that formatted value.
				long size = 0;
				try {
					size = getFileSize.getFileSizes(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String sizes = getFileSize.FormentFileSize(size);
				myAppInfo.setPackageName(packageName);
				myAppInfo.setAppName(appName);
				myAppInfo.setIcon(icon);
				myAppInfo.setVersionName(versionName);
				myAppInfo.setSize(sizes);
				// Marked as not a system app even when it passed the filter as an updated system
				// app.
				myAppInfo.setSystemApp(false);
				list.add(myAppInfo);
			}
		}
		return list;
	}

	// 过滤安装应用
	public boolean filterApp(ApplicationInfo info) {
		// Accepts updated system apps and any app without FLAG_SYSTEM; only a system app that was
		// never updated returns false.
		if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
			return true;
		} else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
			return true;
		}
		return false;
	}
}
