/*
 * Binds a list of downloadable games, with optional rank badges on the first three rows. A tap on
 * a row's download button stores the game's image and id in Storage under keys built from its
 * name. It then queues a download of the game's URL as "<name>.apk" and opens the DownloadList
 * screen with a stack animation. Each row view is tagged with its game's download URL.
 * getProgressValue turns byte counts into a whole percentage.
 */
package com.eldera.gamebox.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jallemex.providers.DownloadManager;
import com.jallemex.providers.downloads.ui.DownloadList;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.eldera.gamebox.help.ActivityAnimator;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.help.Options;
import com.eldera.gamebox.help.Storage;
import com.eldera.gamebox.model.GameModel;
import com.eldera.gamebox.ui.R;

import java.io.File;
import java.util.List;

public class GameAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<GameModel> mGameModels = null;
	protected ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;
	private boolean isShowSort = false;
	/**
	 * Entry i is the badge for position i, so only positions 0 to 2 may index it, and getView
	 * checks this.
	 */
	private Integer[] imageIds = {R.drawable.sort_image1,R.drawable.sort_image2,R.drawable.sort_image3};
	DownloadManager mDownloadManager;
	private RelativeLayout.LayoutParams layoutParams;

	public GameAdapter(Context context,List<GameModel> gameModels,boolean isShowSort){
		this.mContext = context;
		this.mGameModels = gameModels;
		this.isShowSort = isShowSort;
		// Talks to the download provider through the app's content resolver, scoped to this
		// package name.
		mDownloadManager = new DownloadManager(mContext.getContentResolver(),
				mContext.getPackageName());
		imageLoader = ImageLoader.getInstance();
		options = Options.getListOptions();
		int width = GbbHelpClass.getWidth(mContext) / 5;
		layoutParams = new RelativeLayout.LayoutParams(width,width);
		// The icon is centred vertically in its row, with 20-pixel margins on three sides.
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		layoutParams.setMargins(20, 20, 0, 20);
	}
	@Override
	public int getCount() {
		return mGameModels.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		final GameModel gameModel = mGameModels.get(position);
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_game,null);	
		}
		// Set on every bind, so a recycled row always carries the URL of the game it currently
		// shows.
		convertView.setTag(gameModel.getDownloadUrl());
		GameViewHolder viewHolder = new GameViewHolder(convertView);
		viewHolder.image.setLayoutParams(layoutParams);
		GbbHelpClass.setImageLoad(mContext, gameModel.getImage(), imageLoader, options, viewHolder.image);
		viewHolder.name.setText(gameModel.getName() + "v" + gameModel.getVersion());
		viewHolder.content.setText(gameModel.getContent());
		viewHolder.downloadNum.setText(gameModel.getDownloadNum() + "次下载");
		viewHolder.message_text.setText(gameModel.getType() + " | " + gameModel.getSize());
		// Both branches set visibility explicitly, because a recycled row may still show a badge
		// from an earlier position.
		if(isShowSort){
			if(position < 3){
				viewHolder.sort_image.setVisibility(View.VISIBLE);
				viewHolder.sort_image.setImageResource(imageIds[position]);
			}else{
				viewHolder.sort_image.setVisibility(View.GONE);
			}
		}else{
			viewHolder.sort_image.setVisibility(View.GONE);
		}
		float score = Float.parseFloat(gameModel.getScore());
		viewHolder.score.setRating(score);
		viewHolder.score.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}});
		viewHolder.download_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// An empty URL shows an error toast instead of starting a download.
				if(!gameModel.getDownloadUrl().equals("")){
					// For a game named "Chess" the keys are "Chessdownload_image" and
					// "Chessdownload_id".
					Storage.saveString(mContext, gameModel.getName() + "download_image", gameModel.getImage());
					Storage.saveString(mContext, gameModel.getName() + "download_id", gameModel.getId());
					startDownload(gameModel.getDownloadUrl(),gameModel.getName());
				}else{
					Toast.makeText(mContext, "下载地址出错!", Toast.LENGTH_LONG).show();
				}
			}
			
		});
		return convertView;
	}
	private void startDownload(String url,String name) {
		Uri srcUri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(srcUri);
		// The target folder is a download directory under external storage, and the file is named
		// after the game.
		File file = new File(Environment.getExternalStorageDirectory()
				.toString() + "/91GameBox/download");// 下载文件夹
		request.setDestinationInExternalPublicDir(file, name + ".apk");
		request.setDescription("下载中...");
		mDownloadManager.enqueue(request);
		//点击进去DownloadList acivity
		Intent in = new Intent(mContext, DownloadList.class);
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(in);
		ActivityAnimator activityAnim = new ActivityAnimator();
		// Calls stackAnimation(Activity) by reflection. If mContext is not an Activity the cast
		// throws, the exception is caught and printed, and the download already queued is kept.
		try {
			activityAnim.getClass().getMethod("stackAnimation", Activity.class)
					.invoke(activityAnim, (Activity) mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * A total of -1 gives 0. Otherwise the product is taken before dividing so integer division
	 * keeps precision: 512 of 2048 bytes gives 51200 / 2048 = 25.
	 */
	public int getProgressValue(long totalSizeLong,
			long currentSizeLong) {
		if (totalSizeLong == -1) {
			return 0;
		} else {
			return (int) (currentSizeLong * 100 / totalSizeLong);
		}
	}
}
