/*
 * Shows a grid of games fetched from the server, lets the user tick all or some of them, and
 * queues downloads for the ticked ones. onCreate builds the Volley queue, the download manager and
 * the empty lists, wires the views through init(), shows a loading dialog and sends the list
 * request. The response handler parses the JSON into list and attaches a new BBAdapter. The
 * select-all button walks list and pushes each entry's state to the adapter. The download button
 * reads the static urls list, stores two keys per entry in Storage and enqueues one download each.
 */
package com.eldera.gamebox.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jallemex.providers.DownloadManager;
import com.jallemex.providers.downloads.ui.DownloadList;
import com.eldera.gamebox.adapter.BBAdapter;
import com.eldera.gamebox.help.AnalysisJsonUtil;
import com.eldera.gamebox.help.BaseActivity;
import com.eldera.gamebox.help.NetUtil;
import com.eldera.gamebox.help.Storage;
import com.eldera.gamebox.model.GameModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 装机必备
 */
public class BBActivity extends BaseActivity {
	// 显示
	private GridView gridview;

	// 数据
	private List<GameModel> list;

	// 全选
	private ImageView all_choose_image;
	// 状态
	private boolean isChoose = false;

	/**
	 * Stays null until the list response arrives, so the select-all button does nothing before
	 * then.
	 */
	private BBAdapter adapter;
	private RequestQueue mQueue;

	private StringRequest stringRequest;

	/**
	 * Static and reset on every onCreate; each entry is read as url@fileName@id@image.
	 */
	public static ArrayList<String> urls;

	DownloadManager mDownloadManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bb);
		mQueue = Volley.newRequestQueue(getApplicationContext());

		list = new ArrayList<GameModel>();
		urls = new ArrayList<String>();

		mDownloadManager = new DownloadManager(getContentResolver(),
				getPackageName());
		mDownloadManager.setAccessAllDownloads(true);
		init();
		showLoadingDialog(this, "正在加载...");
		getGameList();
	}

	@Override
	public void initLayout() {
		((TextView) findViewById(R.id.title)).setText("装机必备");
		all_choose_image = (ImageView) findViewById(R.id.all_choose_image);
		gridview = (GridView) findViewById(R.id.gridview);
	}

	@Override
	public void initListener() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.all_choose_image).setOnClickListener(this);
		findViewById(R.id.download_btn).setOnClickListener(this);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Reads the field at click time, so after a response the click uses the parsed
				// list, whose order matches the adapter built from it.
				GameModel gameModel = list.get(position);
				startAnimActivity(
						GameInfoActicity.class,
						new String[] { "game_id", "game_name" },
						new String[] { gameModel.getId(), gameModel.getName() });
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			backAnimActivity();
			break;
		case R.id.all_choose_image:
			if (adapter != null) {
				// isChoose holds the current select-all state; a click flips it and pushes the new
				// value to every entry in list.
				if (isChoose) {
					isChoose = false;
					all_choose_image.setImageResource(R.drawable.check_no);
					int visiblePosition = gridview.getFirstVisiblePosition();
					for (int i = 0; i < list.size(); i++) {
						GameModel gameModel = list.get(i);
						adapter.updateChooseImage(gridview, visiblePosition, i,
								false, gameModel.getName(),
								gameModel.getDownloadUrl(), gameModel.getId(),
								gameModel.getImage());
					}
					// Leaves the switch so the select-all branch below does not also run.
					break;
				}
				isChoose = true;
				all_choose_image.setImageResource(R.drawable.check_ok);

				int visiblePosition = gridview.getFirstVisiblePosition();
				for (int i = 0; i < list.size(); i++) {
					GameModel gameModel = list.get(i);
					adapter.updateChooseImage(gridview, visiblePosition, i,
							true, gameModel.getName(),
							gameModel.getDownloadUrl(), gameModel.getId(),
							gameModel.getImage());
				}
			}
			break;
		case R.id.download_btn:
			if (urls.size() > 0) {
				for (String str : urls) {
					// Example: "u@n@7@i" saves "ndownload_image" as "i" and "ndownload_id" as "7",
					// then downloads u into n.apk.
					String[] strs = str.split("@");
					// An entry with fewer than four parts throws on strs[3] before anything is
					// saved, and the catch skips it; an entry with an empty url part is skipped
					// without saving.
					try {
						if (!strs[0].equals("")) {
							Storage.saveString(getApplicationContext(),
									strs[1] + "download_image", strs[3]);
							Storage.saveString(getApplicationContext(),
									strs[1] + "download_id", strs[2]);
							startDownload(strs[0], strs[1]);
						}
					} catch (Exception e) {
						// 跳过格式不完整的条目
					}

				}

				// Opens the download list once, after every entry has been handled, and only when
				// urls is non-empty.
				startAnimActivity(DownloadList.class, null, null);
			}
			break;
		}
	}

	/**
	 * 获取装机必备列表请求
	 */
	private void getGameList() {
		// A result of -1 is treated as no network: the dialog is closed and a toast is shown
		// instead of sending a request.
		if (NetUtil.getAPNType(getApplicationContext()) != -1) {
			String url = AnalysisJsonUtil.httpUrl + "all2" + "?property=4";
			stringRequest = new StringRequest(url, gameListListener,
					errorListener);
			mQueue.add(stringRequest);
		} else {
			if (dlg != null) {
				dlg.dismiss();
			}
			ShowToast("请检查网络!");
		}
	}

	Response.Listener<String> gameListListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String json) {
			mQueue.cancelAll(stringRequest);
			if (dlg != null) {
				dlg.dismiss();
			}

			// Replaces list rather than filling it, so the item click and select-all handlers read
			// the new object.
			list = AnalysisJsonUtil.analysisGameList(json);
			adapter = new BBAdapter(getApplicationContext(), list);
			gridview.setAdapter(adapter);
		}
	};

	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Only closes the dialog; the grid stays empty and no retry is made.
			Log.e("TAG", error.getMessage(), error);
			if (dlg != null) {
				dlg.dismiss();
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}

	/**
	 * 开启下载
	 * 
	 * @param url
	 * @param fileName
	 */
	private void startDownload(String url, String fileName) {
		Uri srcUri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(srcUri);
		// Files go under a fixed folder in external storage, named fileName plus ".apk".
		File file = new File(Environment.getExternalStorageDirectory()
				.toString() + "/91GameBox/download");
		request.setDestinationInExternalPublicDir(file, fileName + ".apk");
		request.setDescription("下载中...");
		// The id returned by enqueue is not kept; progress is followed in the download list
		// instead.
		mDownloadManager.enqueue(request);
	}

}
