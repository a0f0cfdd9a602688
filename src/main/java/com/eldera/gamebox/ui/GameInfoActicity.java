/*
 * Shows one game's detail screen and drives its download button. onCreate reads the game id and
 * name from the intent, opens a download-manager cursor over downloads visible in the downloads
 * UI, then requests the details over Volley. The response listener fills the header views, builds
 * the record used for collecting, adds the first tab fragment and calls setPro, which finds the
 * download whose title matches the game name and turns its status into the button label. That
 * label then acts as state: clicking the progress bar reads it to choose resume, install, start,
 * open or pause. The content observer and onResume requery the cursor and rerun setPro, and
 * onDestroy unregisters both observers and closes the cursor.
 */
package com.eldera.gamebox.ui;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jallemex.providers.DownloadManager;
import com.jallemex.providers.downloads.ui.DownloadList;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.eldera.gamebox.db.CollectGameDAO;
import com.eldera.gamebox.fragment.GameInfoPage1;
import com.eldera.gamebox.fragment.GameInfoPage2;
import com.eldera.gamebox.help.AnalysisJsonUtil;
import com.eldera.gamebox.help.BaseActivity;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.help.NetUtil;
import com.eldera.gamebox.help.Options;
import com.eldera.gamebox.help.ShareUtil;
import com.eldera.gamebox.help.Storage;
import com.eldera.gamebox.model.CollectGameModel;
import com.eldera.gamebox.model.GameModel;
import com.eldera.gamebox.view.OrderView;
import com.eldera.gamebox.view.RoundedCornerImageView;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.IOException;

public class GameInfoActicity extends BaseActivity {
	private Fragment fragment1, fragment2;
	/**
	 * Stays null until the details response creates both pages, which is why showFragment returns
	 * early before then.
	 */
	private Fragment[] fragments;
	private TextView jj_text, jj_text2, pl_text, pl_text2;
	private ImageView jj_xian, jj_xian2, pl_xian, pl_xian2;
	private RoundedCornerImageView imageView;
	private TextView name;
	private TextView message;
	private TextView download_num;
	private RatingBar score_bar;
	private LinearLayout jj_btn, jj_btn2, pl_btn, pl_btn2;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private StringRequest stringRequest;
	private GameModel gameModel;
	/**
	 * collectGameModel is the saved record from the DAO, where non-null means the game is
	 * collected; collectGameModel2 is built from the response and is the record stored when the
	 * user collects.
	 */
	private CollectGameModel collectGameModel, collectGameModel2;
	private ImageView collect_btn;
	private CollectGameDAO dao;
	private RequestQueue mQueue;
	private String id = "";
	/**
	 * game_name both names the APK file in apk_path and is matched against download titles in
	 * setPro.
	 */
	private String game_name = "";
	private String apk_path = "";
	/**
	 * Filled by setPro from the APK at apk_path and used by the "打开" branch of onClick to launch
	 * the installed app.
	 */
	private String packageName = "";
	private ProgressBar download_progress;
	private TextView download_text;
	private ScrollView scrollView;
	private DownloadManager mDownloadManager;
	private Cursor mDateSortedCursor;
	private int mTotalBytesColumnId;
	private int mCurrentBytesColumnId;
	private int mIdColumnId;
	/**
	 * Row id of the matched download, used for resume and pause; it stays 0 until setPro finds a
	 * matching title.
	 */
	private long downloadId;
	private int mStatusColumnId;
	private int mTitleColumnId;
	/**
	 * Created while the activity is constructed on the main thread, so the Handler posts onChange
	 * there and it may touch views.
	 */
	private MyContentObserver mContentObserver = new MyContentObserver();
	private MyDataSetObserver mDataSetObserver = new MyDataSetObserver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_info);
		dao = new CollectGameDAO(getApplicationContext());
		mQueue = Volley.newRequestQueue(getApplicationContext());
		id = getIntent().getStringExtra("game_id");
		game_name = getIntent().getStringExtra("game_name");
		imageLoader = ImageLoader.getInstance();
		options = Options.getListOptions();
		// The path depends only on game_name, so two games with the same name share one file.
		apk_path = GbbHelpClass.getSDPath() + "/91GameBox/download/"
				+ game_name + ".apk";

		mDownloadManager = new DownloadManager(getContentResolver(),
				getPackageName());
		mDownloadManager.setAccessAllDownloads(true);
		
		init();

		// read the download records shown in the downloads UI
		DownloadManager.Query baseQuery = new DownloadManager.Query()
				.setOnlyIncludeVisibleInDownloadsUi(true);

		// Kept open for the activity's lifetime and refreshed with requery rather than queried
		// again.
		mDateSortedCursor = mDownloadManager.query(baseQuery);

		// getColumnIndexOrThrow throws if a column is absent, so every index below is valid once
		// onCreate gets past this block.
		mTotalBytesColumnId = mDateSortedCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
		mCurrentBytesColumnId = mDateSortedCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
		mIdColumnId = mDateSortedCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
		mStatusColumnId = mDateSortedCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
		mTitleColumnId = mDateSortedCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE);

		// Register ContentObserver to observe changes of the downloads
		mDateSortedCursor.registerContentObserver(mContentObserver);

		mDateSortedCursor.registerDataSetObserver(mDataSetObserver);

		// The dialog is closed by the response listener, the error listener, or getGameInfo when
		// there is no network.
		showLoadingDialog(this, "正在加载...");
		getGameInfo();
	}

	@Override
	public void initLayout() {
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		LinearLayout theview = (LinearLayout) findViewById(R.id.theview);
		OrderView refreshableView = (OrderView) findViewById(R.id.refreshview);
		// A second copy of the tab bar, shown by the OrderView callbacks when the inline bar
		// scrolls out of view.
		LinearLayout theviewstay = (LinearLayout) findViewById(R.id.theviewstay);
		theviewstay.setOnClickListener(this);
		refreshableView.setStayView(theview, scrollView,
				new OrderView.StayViewListener() {
					@Override
					public void onStayViewShow() {
						findViewById(R.id.theviewstay).setVisibility(
								View.VISIBLE);
					}

					@Override
					public void onStayViewGone() {
						findViewById(R.id.theviewstay)
								.setVisibility(View.GONE);
					}
				});

		jj_text = (TextView) findViewById(R.id.jj_text);
		jj_text2 = (TextView) findViewById(R.id.jj_text2);
		pl_text = (TextView) findViewById(R.id.pl_text);
		pl_text2 = (TextView) findViewById(R.id.pl_text2);
		jj_xian = (ImageView) findViewById(R.id.jj_xian);
		jj_xian2 = (ImageView) findViewById(R.id.jj_xian2);
		pl_xian = (ImageView) findViewById(R.id.pl_xian);
		pl_xian2 = (ImageView) findViewById(R.id.pl_xian2);

		// The icon is square at a fifth of the screen width, e.g. 1080 px gives 216 by 216.
		int w = GbbHelpClass.getWidth(getApplicationContext()) / 5;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				w, w);
		layoutParams.setMargins(20, 20, 0, 20);
		imageView = (RoundedCornerImageView) findViewById(R.id.image);
		imageView.setLayoutParams(layoutParams);

		name = (TextView) findViewById(R.id.name);
		message = (TextView) findViewById(R.id.message_text);
		download_num = (TextView) findViewById(R.id.download_num);
		score_bar = (RatingBar) findViewById(R.id.score);
		collect_btn = (ImageView) findViewById(R.id.collect_btn);
		download_progress = (ProgressBar) findViewById(R.id.download_progress);
		download_progress.setMax(100);
		download_text = (TextView) findViewById(R.id.download_text);

		// Collect state comes from the local database, so the icon is right before any network
		// data arrives.
		collectGameModel = dao.findById(id);
		if (collectGameModel != null) {
			collect_btn.setImageResource(R.drawable.collect_image2);
		} else {
			collect_btn.setImageResource(R.drawable.collect_image);
		}
	}

	@Override
	public void initListener() {
		findViewById(R.id.jj_btn).setOnClickListener(this);
		findViewById(R.id.jj_btn2).setOnClickListener(this);
		findViewById(R.id.pl_btn).setOnClickListener(this);
		findViewById(R.id.pl_btn2).setOnClickListener(this);
		findViewById(R.id.download_btn).setOnClickListener(this);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.query_btn).setOnClickListener(this);
		findViewById(R.id.share_btn).setOnClickListener(this);
		collect_btn.setOnClickListener(this);
		// The progress bar itself is the download action button; its meaning follows the text in
		// download_text.
		download_progress.setOnClickListener(this);
	}

	/**
	 * 显示某一页
	 * 
	 * @param index
	 *            要显示的页
	 */
	public void showFragment(int index) {
		// The fragments exist only once the details have loaded; until then the tabs do nothing.
		if (fragments == null) {
			return;
		}
		// Each page is added once on first show and afterwards only hidden or shown, so its state
		// survives tab switches.
		FragmentTransaction trx = getSupportFragmentManager()
				.beginTransaction();
		if (index == 0) {
			trx.hide(fragments[1]);
			if (!fragments[0].isAdded()) {
				trx.add(R.id.info_fragment_layout, fragments[0]);
			}
			trx.show(fragments[0]).commit();
		} else if (index == 1) {
			trx.hide(fragments[0]);
			if (!fragments[1].isAdded()) {
				trx.add(R.id.info_fragment_layout, fragments[1]);
			}
			trx.show(fragments[1]).commit();
		}

	}

	/**
	 * 获取游戏详情
	 */
	private void getGameInfo() {
		// Only a result other than -1 sends the request; otherwise the screen stays without
		// details and the tabs, collect and share buttons do nothing.
		if (NetUtil.getAPNType(getApplicationContext()) != -1) {
			String path = AnalysisJsonUtil.httpUrl + "app?id=" + id;
			stringRequest = new StringRequest(path, info_l, el);
			mQueue.add(stringRequest);
		} else {
			if (dlg != null) {
				dlg.dismiss();
			}
			ShowToast("请检查网络!");
		}
	}

	Response.Listener<String> info_l = new Response.Listener<String>() {
		@Override
		public void onResponse(String json) {
			mQueue.cancelAll(stringRequest);
			if (dlg != null) {
				dlg.dismiss();
			}
			gameModel = AnalysisJsonUtil.analysisGameInfo(json);
			// The collect record copies the response with HTML tags stripped from the content,
			// ready for dao.addModel.
			collectGameModel2 = new CollectGameModel();
			collectGameModel2.setId(gameModel.getId());
			collectGameModel2.setName(gameModel.getName());
			collectGameModel2.setContent(GbbHelpClass.delHTMLTag(gameModel
					.getContent()));
			collectGameModel2.setDownloadNum(gameModel.getDownloadNum());
			collectGameModel2.setImage(gameModel.getImage());
			collectGameModel2.setScore(gameModel.getScore());
			collectGameModel2.setSize(gameModel.getSize());
			collectGameModel2.setType(gameModel.getType());
			collectGameModel2.setVersion(gameModel.getVersion());

			name.setText(gameModel.getName() + "  v" + gameModel.getVersion());
			message.setText(gameModel.getType() + " | " + gameModel.getSize());
			download_num.setText(gameModel.getDownloadNum() + "次下载");
			imageLoader.displayImage(gameModel.getImage(), imageView, options);
			// The score must be a numeric string; e.g. "4.5" gives setRating(4.5f), while a
			// non-numeric one makes parseFloat throw.
			float score = Float.parseFloat(gameModel.getScore());
			score_bar.setRating(score);

			// The fragments exist only after this response; showFragment does nothing before it.
			fragment1 = GameInfoPage1.newInstance(gameModel);
			fragment2 = new GameInfoPage2();
			fragments = new Fragment[] { fragment1, fragment2 };
			// Only the first page is added here; the second is added on the first call to
			// showFragment(1).
			if (!fragments[0].isAdded()) {
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.info_fragment_layout, fragment1)
						.show(fragment1).commit();
			}
			// onResume has already run setPro once, but the label is set again here after the
			// details arrive.
			setPro();
		}
	};

	/**
	 * Walks the cursor from its first row; an empty or null cursor leaves the label untouched.
	 */
	private void setPro() {
		if (mDateSortedCursor != null && mDateSortedCursor.getCount() > 0) {
			mDateSortedCursor.moveToFirst();
			while (!mDateSortedCursor.isAfterLast()) {
				// Strips every ".apk" from the title, e.g. "Foo.apk" becomes "Foo" and matches
				// game_name "Foo".
				String title = mDateSortedCursor.getString(mTitleColumnId)
						.replace(".apk", "");
				if (title.equals(game_name)) {
					downloadId = mDateSortedCursor.getLong(mIdColumnId);
					long totalBytes = mDateSortedCursor
							.getLong(mTotalBytesColumnId);
					long currentBytes = mDateSortedCursor
							.getLong(mCurrentBytesColumnId);
					int status = mDateSortedCursor.getInt(mStatusColumnId);
					int progress = getProgressValue(totalBytes, currentBytes);
					// Statuses other than these four leave the label and progress as they were.
					switch (status) {
					case DownloadManager.STATUS_SUCCESSFUL:
						packageName = GbbHelpClass.getPackageName(
								getApplicationContext(), apk_path);
						if (GbbHelpClass.CheckInstall(getApplicationContext(),
								packageName)) {
							download_text.setText("打开");
						} else {
							download_text.setText("安装");
						}
						break;
					case DownloadManager.STATUS_FAILED:
						download_text.setText("下载失败");
						break;
					case DownloadManager.STATUS_PAUSED:
						download_progress.setProgress(progress);
						download_text.setText("继续");
						break;
					case DownloadManager.STATUS_RUNNING:
						download_text.setText(getSizeText(currentBytes) + "/"
								+ getSizeText(totalBytes));
						download_progress.setProgress(progress);
						break;
					}
					// This break leaves the while loop, since the one inside the switch only
					// leaves the switch.
					break;
				} else {
					// Each non-matching row sets the label to "打开" or "立即下载" by install state, so
					// when no row matches that label stands, and a later match overrides it.
					packageName = GbbHelpClass.getPackageName(
							getApplicationContext(), apk_path);
					if (GbbHelpClass.CheckInstall(getApplicationContext(),
							packageName)) {
						download_text.setText("打开");
					} else {
						download_text.setText("立即下载");
					}
					mDateSortedCursor.moveToNext();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requery first so setPro reads download state that changed while the activity was paused.
		refresh();
		setPro();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Observers are removed before the cursor is closed.
		mDateSortedCursor.unregisterContentObserver(mContentObserver);
		mDateSortedCursor.unregisterDataSetObserver(mDataSetObserver);
		mDateSortedCursor.close();
		mQueue.stop();
	}

	private void refresh() {
		mDateSortedCursor.requery();
	}

	/**
	 * A total of -1 means the size is unknown and gives 0; e.g. 25,000,000 of 50,000,000 bytes
	 * gives 2,500,000,000 / 50,000,000 = 50, and the multiplication is done in long.
	 */
	public int getProgressValue(long totalBytes, long currentBytes) {
		return (totalBytes == -1) ? 0 : (int) ((currentBytes * 100) / totalBytes);
	}

	private class MyContentObserver extends ContentObserver {
		public MyContentObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			// Requery then re-derive the label on every download change, keeping the bar live
			// while a download runs.
			refresh();
			setPro();
		}
	}

	private class MyDataSetObserver extends DataSetObserver {
		/**
		 * Registered on the cursor but does nothing; updates arrive through MyContentObserver.
		 */
		@Override
		public void onChanged() {
		}
	}

	Response.ErrorListener el = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e("TAG", error.getMessage(), error);
			if (dlg != null) {
				dlg.dismiss();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			backAnimActivity();
			break;
		case R.id.download_btn:
			startAnimActivity(DownloadList.class, null, null);
			break;
		case R.id.query_btn:
			startAnimActivity(QueryActivity.class, null, null);
			break;
		case R.id.jj_btn:
			showJJ();
			break;
		case R.id.pl_btn:
			showPl();
			break;
		case R.id.jj_btn2:
			showJJ();
			break;
		case R.id.pl_btn2:
			showPl();
			break;
		case R.id.collect_btn:
			// Collecting works only after the details load, since collectGameModel2 is built from
			// the response; the database row and collectGameModel are changed together.
			if (gameModel != null) {
				if (collectGameModel != null) {
					dao.deleteModelToId(id);
					collectGameModel = null;
					collect_btn.setImageResource(R.drawable.collect_image);
				} else {
					dao.addModel(collectGameModel2);
					collectGameModel = collectGameModel2;
					collect_btn.setImageResource(R.drawable.collect_image2);
				}
			}
			break;
		case R.id.download_progress:
			// The action follows the label setPro or this handler last wrote.
			String str = download_text.getText().toString();
			if (str.equals("继续")) {
				mDownloadManager.resumeDownload(downloadId);
			} else if (str.equals("安装")) {
				// Install state is checked again because the app may have been installed since the
				// label was set.
				if (GbbHelpClass.CheckInstall(getApplicationContext(),
						packageName)) {
					download_text.setText("打开");
				} else {
					File file = new File(apk_path);
					installApk(file);
				}
			} else if (str.equals("立即下载")) {
				if (gameModel != null) {
					// An empty download URL gives an error toast and nothing is queued.
					if (!gameModel.getDownloadUrl().equals("")) {
						// Both values are stored under keys made from the game name plus a fixed
						// suffix.
						Storage.saveString(getApplicationContext(),
								gameModel.getName() + "download_image",
								gameModel.getImage());
						Storage.saveString(getApplicationContext(),
								gameModel.getName() + "download_id",
								gameModel.getId());
						startDownload(gameModel.getDownloadUrl(),
								gameModel.getName());
					} else {
						ShowToast("下载地址出错!");
					}
				}
			} else if (str.equals("打开")) {
				Intent intent = this.getPackageManager()
						.getLaunchIntentForPackage(packageName);
				startActivity(intent);
			} else {
				// Any other label, such as the running "size/size" text, pauses downloadId and
				// sets the label to "继续".
				mDownloadManager.pauseDownload(downloadId);
				download_text.setText("继续");
			}
			break;
		case R.id.share_btn:
			if (gameModel != null) {
				String content = GbbHelpClass.delHTMLTag(gameModel.getContent());
				String title = gameModel.getName() + "  v"
						+ gameModel.getVersion();
				String url = "http://m.gamebox.example/app/" + gameModel.getId() + ".html";
				UMImage mUMImgBitmap;
				// An empty image URL falls back to the launcher icon for the share image.
				if (!gameModel.getImage().equals("")) {
					mUMImgBitmap = new UMImage(getApplicationContext(),
							gameModel.getImage());
				} else {
					mUMImgBitmap = new UMImage(getApplicationContext(),
							R.drawable.ic_launcher);
				}
				ShareUtil.addShare(this, title, content, url, mUMImgBitmap);
			}
			break;
		}
	}

	/**
	 * Both tab bars are recoloured together so the inline and staying copies always agree.
	 */
	private void showJJ() {
		jj_text.setTextColor(getResources().getColor(R.color.lan));
		jj_text2.setTextColor(getResources().getColor(R.color.lan));
		pl_text.setTextColor(getResources().getColor(R.color.black));
		pl_text2.setTextColor(getResources().getColor(R.color.black));
		jj_xian.setImageResource(R.color.lan);
		jj_xian2.setImageResource(R.color.lan);
		pl_xian.setImageResource(R.color.bai);
		pl_xian2.setImageResource(R.color.bai);
		showFragment(0);
	}

	/**
	 * Mirror of showJJ for the second page.
	 */
	private void showPl() {
		pl_text.setTextColor(getResources().getColor(R.color.lan));
		pl_text2.setTextColor(getResources().getColor(R.color.lan));
		jj_text.setTextColor(getResources().getColor(R.color.black));
		jj_text2.setTextColor(getResources().getColor(R.color.black));
		pl_xian.setImageResource(R.color.lan);
		pl_xian2.setImageResource(R.color.lan);
		jj_xian.setImageResource(R.color.bai);
		jj_xian2.setImageResource(R.color.bai);
		showFragment(1);
	}

	private void startDownload(String url, String name) {
		Uri srcUri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(srcUri);
		File file = new File(Environment.getExternalStorageDirectory()
				.toString() + "/91GameBox/download");
		// Rejects a name that resolves outside the download folder, e.g. "../x" becomes a file in
		// its parent and shows the error toast instead of queuing.
		if (!isInsideFolder(file, new File(file, name + ".apk"))) {
			ShowToast("下载地址出错!");
			return;
		}
		request.setDestinationInExternalPublicDir(file, name + ".apk");
		request.setDescription("下载中...");
		mDownloadManager.enqueue(request);
	}

	/**
	 * Compares canonical paths with a trailing separator so a sibling such as "download2" does not
	 * count as inside "download"; an IOException yields false.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Negative sizes give an empty string, so the running label can read "12 MB/" while the total
	 * is unknown.
	 */
	private String getSizeText(long totalBytes) {
		String sizeText = "";

		if (totalBytes >= 0) {
			sizeText = Formatter.formatFileSize(getApplicationContext(),
					totalBytes);
		}
		return sizeText;
	}

	/**
	 * Opens the APK with an ACTION_VIEW intent of the package-archive MIME type, in a new task.
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
}
