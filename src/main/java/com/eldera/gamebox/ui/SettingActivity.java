/*
 * Runs the settings screen. It keeps two switches stored as the strings "true"/"false" in
 * `Storage`, and shows and clears the app's external cache directory on `AsyncTask`s. It also
 * checks for updates: a JSON request returns a version, which is compared with the installed
 * version name. If they differ, an already downloaded APK is installed, or an update dialog is
 * raised through the `Handler`; the download then runs on a worker thread and ends by launching
 * the installer. `version`, `updateApkPath` and `updateApkcontent` are filled by the response
 * listener and read later by the dialog and the download.
 */
package com.eldera.gamebox.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.eldera.gamebox.help.AnalysisJsonUtil;
import com.eldera.gamebox.help.BaseActivity;
import com.eldera.gamebox.help.CheckUpdateHelpClass;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.help.Storage;
import com.eldera.gamebox.model.VersionInfo;
import com.eldera.gamebox.view.CheckSwitchButton;

import java.io.File;
import java.math.BigDecimal;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity {

	/**
	 * Set in `onCreate` before `init()`, so both cache tasks started from the layout and the clear
	 * button see the full path.
	 */
	private String cache_path = "";

	private CheckSwitchButton sb1;
	private CheckSwitchButton sb2;

	private TextView cache_size;
	private ProgressBar clear_cache_pro;

	private RequestQueue mQueue;
	private JsonObjectRequest request;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		mQueue = Volley.newRequestQueue(getApplicationContext());
		cache_path = GbbHelpClass.getSDPath() + "/Android/data/"
				+ "com.eldera.gamebox.ui" + "/cache/";
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}

	@Override
	public void initLayout() {
		((TextView) findViewById(R.id.title)).setText("设置");
		sb1 = (CheckSwitchButton) findViewById(R.id.sb_1);
		sb2 = (CheckSwitchButton) findViewById(R.id.sb_2);

		cache_size = (TextView) findViewById(R.id.cache_size);
		clear_cache_pro = (ProgressBar) findViewById(R.id.clear_cache_pro);

		// Only the exact stored string "false" turns a switch off. Any other stored value shows it
		// on.
		if (!Storage.getString(getApplicationContext(),
				"setting_loading_image_2g_3g").equals("false")) {
			sb1.setChecked(true);
		} else {
			sb1.setChecked(false);
		}

		if (!Storage.getString(getApplicationContext(),
				"setting_downloadokinstall").equals("false")) {
			sb2.setChecked(true);
		} else {
			sb2.setChecked(false);
		}

		// The folder size is measured off the main thread, and the label is filled in when it
		// finishes.
		new setCacheSizeAsync().execute();
	}

	@Override
	public void initListener() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.about_btn).setOnClickListener(this);
		findViewById(R.id.update_btn).setOnClickListener(this);
		findViewById(R.id.clear_btn).setOnClickListener(this);

		sb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					Storage.saveString(getApplicationContext(),
							"setting_loading_image_2g_3g", "true");
				} else {
					Storage.saveString(getApplicationContext(),
							"setting_loading_image_2g_3g", "false");
				}
			}
		});

		sb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					Storage.saveString(getApplicationContext(),
							"setting_downloadokinstall", "true");
				} else {
					Storage.saveString(getApplicationContext(),
							"setting_downloadokinstall", "false");
				}

			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			backAnimActivity();
			break;
		case R.id.clear_btn:
			// The progress bar replaces the size label until `ClearCacheAsync` posts its result.
			clear_cache_pro.setVisibility(View.VISIBLE);
			cache_size.setVisibility(View.GONE);
			new ClearCacheAsync().execute();
			break;
		case R.id.update_btn:
			showLoadingDialog(this, "正在检测...");
			httpRequest();
			break;
		case R.id.about_btn:
			startAnimActivity(AboutActivity.class, null, null);
			break;
		default:
			break;
		}
	}

	/**
	 * Treats the helper's result as megabytes and rounds it up to two decimals, so 1.234 shows as
	 * "1.24 M". An exception leaves the size null, which is shown as "0 M".
	 */
	public class setCacheSizeAsync extends AsyncTask<Void, BigDecimal, BigDecimal> {

		@Override
		protected BigDecimal doInBackground(Void... params) {
			File file = new File(cache_path);
			BigDecimal size = null;
			try {
				float megabytes = GbbHelpClass.getFolderSize(file);
				size = new BigDecimal(megabytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return size;
		}

		@Override
		protected void onPostExecute(BigDecimal size) {
			super.onPostExecute(size);
			if (size != null) {
				cache_size.setText(size.setScale(2, BigDecimal.ROUND_CEILING)
						+ " M");
			} else {
				cache_size.setText(0 + " M");
			}
		}

	}

	/**
	 * Deletes the cache tree on a background thread. The UI step then restores the label, shows a
	 * toast and sets the size to "0 M" once deletion returns.
	 */
	public class ClearCacheAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			File file = new File(cache_path);
			GbbHelpClass.RecursionDeleteFile(file);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			clear_cache_pro.setVisibility(View.GONE);
			cache_size.setVisibility(View.VISIBLE);
			Toast.makeText(SettingActivity.this, "清除缓存成功!", Toast.LENGTH_LONG)
					.show();
			cache_size.setText("0 M");
		}

	}

	/**
	 * Versions are compared as plain strings, so any difference from the installed name, not only
	 * a newer one, counts as an update. An APK already saved under the version-specific file name
	 * is installed without downloading. Otherwise the dialog is raised through the `Handler`. A
	 * parse or null failure posts the error message instead.
	 */
	Response.Listener<JSONObject> update_l = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			mQueue.cancelAll(request);
			if (dlg != null) {
				dlg.dismiss();
			}
			try {
				VersionInfo versionInfo = AnalysisJsonUtil
						.analysisUpdate(response);
				version = versionInfo.getVersion();
				updateApkPath = versionInfo.getUrl();
				updateApkcontent = versionInfo.getDescription();
				versionname = CheckUpdateHelpClass
						.getVersionName(SettingActivity.this);
				if (!version.equals(versionname)) {
					File file = new File(GbbHelpClass.getSDPath()
							+ "/91GameBox/download", "91GameBox"
							+ version + ".apk");
					if (file.exists()) {
						installApk(file);
					} else {
						Message msg = new Message();
						msg.what = UPDATA_CLIENT;
						handler.sendMessage(msg);
					}
				} else {
					showNoUpdataDialog();
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(GET_UNDATAINFO_ERROR);
			}
		}
	};

	/**
	 * Message codes handled by `handler` below.
	 */
	private final int UPDATA_CLIENT = 0;
	private final int GET_UNDATAINFO_ERROR = 1;
	private final int DOWN_ERROR = 2;

	/**
	 * Filled by `update_l`, then read by `showUpdataDialog` and `downLoadApk`.
	 */
	private String version = "";
	private String versionname;
	private String updateApkPath = "";
	private String updateApkcontent = "";

	Response.ErrorListener el = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e("TAG", error.getMessage(), error);
			if (dlg != null) {
				dlg.dismiss();
			}
			ShowToast("网络不给力!");
		}
	};

	private void httpRequest() {
		String path = AnalysisJsonUtil.httpUrl+"update";
		request = new JsonObjectRequest(path, null, update_l, el);
		// 8000 ms timeout with the default retry count. The backoff multiplier of 1.0 keeps every
		// retry at 8 seconds.
		request.setRetryPolicy(new DefaultRetryPolicy(8000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
		mQueue.add(request);
	}

	protected void showUpdataDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("版本升级");
		builer.setMessage(updateApkcontent);
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downLoadApk();
			}
		});
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				builer.create().dismiss();
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}

	protected void showNoUpdataDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("版本升级");
		builer.setMessage("当前是最新版本!");
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				builer.create().dismiss();
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}

	/**
	 * The progress dialog cannot be dismissed by back or an outside touch. Its cancel button
	 * deletes the partial file for this version. The worker thread passes `pd` to the downloader
	 * and waits 3 seconds after the download before installing. Failures go to `handler` so the
	 * toast is shown on the main thread.
	 */
	protected void downLoadApk() {
		final ProgressDialog pd;
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				File file = new File(GbbHelpClass.getSDPath()
						+ "/91GameBox/download", "91GameBox" + version
						+ ".apk");
				if (file.exists()) {
					file.delete();
				}
				pd.dismiss();
			}
		});
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = CheckUpdateHelpClass.getFileFromServer(
							updateApkPath, pd, version);
					sleep(3000);
					installApk(file);
					pd.dismiss();
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Hands the file to the system package installer through `ACTION_VIEW` with the APK MIME type.
	 * `FLAG_ACTIVITY_NEW_TASK` starts it in its own task.
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Created when the activity is constructed, so its messages run on the main thread even when
	 * sent from the download thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATA_CLIENT:
				showUpdataDialog();

				break;
			case GET_UNDATAINFO_ERROR:
				ShowToast("获取服务器更新信息失败");
				break;
			case DOWN_ERROR:
				ShowToast("下载新版本失败");
				break;
			default:
				break;
			}
		}
	};

}
