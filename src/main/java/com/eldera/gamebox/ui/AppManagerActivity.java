/*
 * Lists installed apps with icon, name, version, size and an uninstall button. onCreate registers
 * a package-removed receiver, sizes the icons, sets up the views, then loads the app list on a
 * worker thread. When loading finishes, the main-thread handler hides the progress panel and
 * creates the adapter. Uninstall opens the system delete screen; when the receiver hears the
 * package was removed, it drops that entry from the shared list and refreshes. The list is written
 * by the worker thread but read by the adapter and the receiver only after the handler's message.
 */
package com.eldera.gamebox.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldera.gamebox.help.AppInfoProvider;
import com.eldera.gamebox.help.BaseActivity;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.model.AppInfo;

import java.util.List;

/**
 * 应用管理
 */

public class AppManagerActivity extends BaseActivity {
	private LinearLayout ll_app_manager_progress;
	private ListView lv_app_manager;
	private AppManagerAdapter adapter;
	private List<AppInfo> list;
	private RelativeLayout.LayoutParams layoutParams;
	private static final int GET_ALL_APP_FINISH = 1; // 获得应用信息
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views. The adapter is made only here, so a non-null adapter means the list has loaded.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_ALL_APP_FINISH:
				ll_app_manager_progress.setVisibility(View.GONE);
				adapter = new AppManagerAdapter();
				lv_app_manager.setAdapter(adapter);
				break;

			default:
				break;
			}
		};
	};
	private AppInfoProvider provider;
	private PackageRemovedReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_manager);
		
		// Package broadcasts carry a "package:" URI, and a filter with no data scheme would not
		// match them. The receiver is unregistered in onDestroy.
		receiver = new PackageRemovedReceiver();  
		IntentFilter filter = new IntentFilter();  
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);  
		filter.addDataScheme("package");  
		registerReceiver(receiver, filter);  
		
		// For example, a width of 1080 gives 180×180 icons. The margins are raw pixels, not dp.
		int width = GbbHelpClass.getWidth(getApplicationContext()) / 6;
		layoutParams = new RelativeLayout.LayoutParams(width, width);
		layoutParams.setMargins(30, 30, 10, 30);

		init();

		// The Message carries no data; the handler reads the list field this thread sets.
		new Thread() {
			public void run() {
				provider = new AppInfoProvider(AppManagerActivity.this);
				list = provider.getAllApps();
				Message msg = new Message();
				msg.what = GET_ALL_APP_FINISH;
				handler.sendMessage(msg);
			}
		}.start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			backAnimActivity();
			break;
		default:
			break;
		}
	}

	@Override
	public void initLayout() {
		((TextView) findViewById(R.id.title)).setText("应用管理");
		lv_app_manager = (ListView) findViewById(R.id.lv_app_manager);
		ll_app_manager_progress = (LinearLayout) findViewById(R.id.ll_app_manager_progress);
		ll_app_manager_progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void initListener() {
		findViewById(R.id.back_btn).setOnClickListener(this);
	}

	/**
	 * Reads the activity's list directly, so removals made by the receiver show up after
	 * notifyDataSetChanged.
	 */
	private class AppManagerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows keep their views in the tag, so findViewById runs only on inflate. The
		 * same layoutParams object is applied to every icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AppInfo info = list.get(position);
			AppManagerViews views;
			if (convertView == null) {
				convertView = View.inflate(AppManagerActivity.this,
						R.layout.item_app_manager, null);

				views = new AppManagerViews();
				views.iv_app_icon = (ImageView) convertView
						.findViewById(R.id.iv_app_manager_icon);
				views.iv_app_icon.setLayoutParams(layoutParams);
				views.tv_app_name = (TextView) convertView
						.findViewById(R.id.tv_app_manager_name);
				views.version_name = (TextView) convertView.findViewById(R.id.version_name);
				views.size = (TextView) convertView.findViewById(R.id.size);
				views.uninstall_btn = (TextView) convertView.findViewById(R.id.uninstall_btn);
				convertView.setTag(views);
			} else {
				views = (AppManagerViews) convertView.getTag();
			}
			views.iv_app_icon.setImageDrawable(info.getIcon());
			views.tv_app_name.setText(info.getAppName());
			views.version_name.setText("当前版本:" + info.getVersionName());
			views.size.setText("大小:" + info.getSize());
			// The listener is replaced on each bind, so a recycled row uninstalls the app it now
			// shows, not the one it showed before.
			views.uninstall_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent();
					// ACTION_DELETE with a "package:" URI opens the system uninstall confirmation.
					// The outcome arrives through PackageRemovedReceiver, not here.
					Uri uri = Uri.parse("package:" + info.getPackageName());
					i.setAction(Intent.ACTION_DELETE);
					i.setData(uri);
					startActivity(i);
				}
			});
			return convertView;
		}

	}

	private class AppManagerViews {
		ImageView iv_app_icon;
		TextView tv_app_name;
		TextView version_name;
		TextView size;
		TextView uninstall_btn;
	}
  
	/**
	 * Matches the removed package's data string against the list and drops the first match.
	 * Removing inside the loop works only because the loop breaks right after. A removal that is
	 * part of an update, or one that arrives before the list has loaded, is skipped.
	 */
	class PackageRemovedReceiver extends BroadcastReceiver {	  
	  
	    @Override  
	    public void onReceive(Context context, Intent intent) {   
	        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
	        		&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && adapter != null) {
	        	// For example, "package:com.example.game" matches an entry whose package name is
	        	// "com.example.game".
	        	String dataString = intent.getDataString();
	        	for (AppInfo info : list) {
					if (dataString.equals("package:"+info.getPackageName())) {
						ShowToast("卸载\""+info.getAppName()+"\"成功");
						list.remove(info);
						break;
					}
				}
	        	// Runs even when nothing matched; the list is then unchanged.
	        	adapter.notifyDataSetChanged();
	        }  
	    }  
	}  
}
