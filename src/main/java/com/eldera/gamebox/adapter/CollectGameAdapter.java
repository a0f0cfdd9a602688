/*
 * Binds a list of games the user has collected. Each row shows an icon, name with version,
 * description, download count, "type | size" and a rating. Rows are recycled, but views are looked
 * up again through a new GameViewHolder on every bind. The icon is a square a fifth of the width
 * that GbbHelpClass.getWidth reports.
 */
package com.eldera.gamebox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.help.Options;
import com.eldera.gamebox.model.CollectGameModel;
import com.eldera.gamebox.ui.R;

import java.util.List;

public class CollectGameAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<CollectGameModel> mGameModels = null;
	protected ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;
	private RelativeLayout.LayoutParams layoutParams;


	public CollectGameAdapter(Context context,List<CollectGameModel> gameModels){
		this.mContext = context;
		this.mGameModels = gameModels;
		imageLoader = ImageLoader.getInstance();
		options = Options.getListOptions();
		int width = GbbHelpClass.getWidth(mContext) / 5;
		layoutParams = new RelativeLayout.LayoutParams(width,width);
		// Left, top and bottom margins of 20 pixels; the params object is shared by every row.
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
		CollectGameModel gameModel = mGameModels.get(position);
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_collect_game,null);	
		}
		// A fresh holder is built on each call, doing the findViewById lookups again instead of
		// reading a cached tag.
		GameViewHolder viewHolder = new GameViewHolder(convertView);
		viewHolder.image.setLayoutParams(layoutParams);
		GbbHelpClass.setImageLoad(mContext, gameModel.getImage(), imageLoader, options, viewHolder.image);
		// The version is appended straight after a "v", so name "Chess" and version "1.2" display
		// as "Chessv1.2".
		viewHolder.name.setText(gameModel.getName() + "v" + gameModel.getVersion());
		viewHolder.content.setText(gameModel.getContent());
		viewHolder.downloadNum.setText(gameModel.getDownloadNum() + "次下载");
		viewHolder.message_text.setText(gameModel.getType() + " | " + gameModel.getSize());
		// The score string must parse as a float; "4.5" sets a rating of 4.5, and text that is not
		// a number throws NumberFormatException.
		float score = Float.parseFloat(gameModel.getScore());
		viewHolder.score.setRating(score);
		// Returning true consumes every touch, so the rating bar only displays the score and the
		// user cannot change it.
		viewHolder.score.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}});
		return convertView;
	}
}
