/*
 * Holds the views of one game row, looked up once from the row's view. A null view leaves every
 * field null and hasInited false, so onPause and setData then do nothing. setData turns the row
 * into its download state: it hides the text block, shows the download block, labels the button by
 * progress and fills the progress bar. The KEY_ constants are the keys of the map built by
 * getItemDataMap, which bundles url, speed, progress and paused flag as strings.
 */
package com.eldera.gamebox.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.eldera.gamebox.ui.R;
import com.eldera.gamebox.view.RoundedCornerImageView;

import java.util.HashMap;

public class GameViewHolder {

	public static final int KEY_URL = 0;
	public static final int KEY_SPEED = 1;
	public static final int KEY_PROGRESS = 2;
	public static final int KEY_IS_PAUSED = 3;
	RoundedCornerImageView image;
	TextView name;
	TextView content;
	RatingBar score;
	TextView downloadNum;
	TextView message_text;
	TextView download_btn;
	TextView size_text;
	TextView status_text;
	ProgressBar download_progress;
	ImageView sort_image;
	LinearLayout download_layout,text_layout;
	/**
	 * Guards the two update methods against a holder whose views were never looked up.
	 */
	private boolean hasInited = false; 
	public GameViewHolder(View view) {
		if (view != null) {
			image = (RoundedCornerImageView) view.findViewById(R.id.image);
			name = (TextView) view.findViewById(R.id.name);
			content = (TextView) view.findViewById(R.id.content);
			score = (RatingBar) view.findViewById(R.id.score);
			downloadNum = (TextView) view.findViewById(R.id.download_num);
			message_text = (TextView) view.findViewById(R.id.message_text);
			download_btn = (TextView) view.findViewById(R.id.download_btn);
			size_text = (TextView) view.findViewById(R.id.size_text);
			status_text = (TextView) view.findViewById(R.id.status_text);
			download_progress = (ProgressBar) view.findViewById(R.id.download_progress);
			sort_image = (ImageView) view.findViewById(R.id.sort_image);
			download_layout = (LinearLayout)view.findViewById(R.id.download_layout);
			text_layout = (LinearLayout)view.findViewById(R.id.text_layout);
			hasInited = true; 
		}
	}

	public void onPause() {
		if(hasInited){
			// Switches the button label to the resume text.
			download_btn.setText("继续");
		}
	}
	
	public void setData(String url,String speed,String progress){
		// Passes "false" as the paused flag.
		setData(url,speed,progress,"false");
	}
	
	public void setData(String url, String speed, String progress,String isPaused) {
		if(hasInited){
			download_layout.setVisibility(View.VISIBLE);
			text_layout.setVisibility(View.GONE);
			// Only the exact string "100" shows the install label; any other progress shows the
			// pause label.
			if (progress.equals("100")) {
				download_btn.setText("安装");
			} else {
				download_btn.setText("暂停");
			}
			// The speed string goes into the size field as it is.
			size_text.setText(speed);
			// Empty progress resets the bar to 0; "42" sets it to 42.
			if (TextUtils.isEmpty(progress)) {
				download_progress.setProgress(0);
			} else {
				download_progress.setProgress(Integer.parseInt(progress));
			}
		}
	}
	
	/**
	 * Bundles one row's download state into a map keyed by the KEY_ constants above.
	 */
	public static HashMap<Integer,String> getItemDataMap(String url,String speed,String progress,String isPaused){
		HashMap<Integer,String> item = new HashMap<Integer,String>();
		item.put(KEY_URL,url);
		item.put(KEY_SPEED, speed);
		item.put(KEY_PROGRESS,progress);
		item.put(KEY_IS_PAUSED, isPaused);
		return item;
	}
}
