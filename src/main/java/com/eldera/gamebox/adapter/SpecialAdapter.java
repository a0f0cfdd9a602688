/*
 * Binds a list of themed game collections. Each row shows a full-width cover whose height is two
 * fifths of the width that GbbHelpClass.getWidth reports, along with the name, a game count, the
 * part of the creation time before the first space, and HTML-rendered content. Tapping the cover
 * opens SpecialInfoListActivity with the whole model passed as the "SPECIAL" extra, then plays the
 * stack animation.
 */
package com.eldera.gamebox.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.eldera.gamebox.help.ActivityAnimator;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.help.ImageTouchListener;
import com.eldera.gamebox.help.Options;
import com.eldera.gamebox.model.SpecialModel;
import com.eldera.gamebox.ui.R;
import com.eldera.gamebox.ui.SpecialInfoListActivity;

import java.util.List;

public class SpecialAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<SpecialModel> mSpecialModels = null;
	protected ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;
	private RelativeLayout.LayoutParams layoutParams;

	public SpecialAdapter(Context context,List<SpecialModel> specialModels){
		this.mContext = context;
		this.mSpecialModels = specialModels;
		imageLoader = ImageLoader.getInstance();
		// Uses the second list image option set, not the one the game adapters use.
		options = Options.getListOptions2();
		// For example, a width of 720 gives covers 288 pixels tall.
		int width = GbbHelpClass.getWidth(mContext) * 2 / 5;
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,width);
	}
	@Override
	public int getCount() {
		return mSpecialModels.size();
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
		final SpecialModel specialModel = mSpecialModels.get(position);
		ViewHolder viewHolder = null;
		// New rows look up and cache their views in the tag; recycled rows reuse the cached
		// holder.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_special,null);
			viewHolder = new ViewHolder();
			viewHolder.image = (ImageView)convertView.findViewById(R.id.image);
			viewHolder.image.setLayoutParams(layoutParams);
			viewHolder.name = (TextView)convertView.findViewById(R.id.name);
			viewHolder.num = (TextView)convertView.findViewById(R.id.num_text);
			viewHolder.time = (TextView)convertView.findViewById(R.id.time);
			viewHolder.content = (TextView)convertView.findViewById(R.id.content);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		viewHolder.name.setText(specialModel.getName());
		viewHolder.num.setText("共" + specialModel.getApp_total() + "款游戏");
		try {
			// A value such as "A B" shows only "A"; if splitting throws, the catch shows the raw
			// value instead.
			viewHolder.time.setText(specialModel.getCreated_at().split(" ")[0]);
		} catch (Exception e1) {
			viewHolder.time.setText(specialModel.getCreated_at());
		}
		// Html.fromHtml renders markup in the content as styled text rather than showing the raw
		// tags.
		viewHolder.content.setText(Html.fromHtml(specialModel.getContent()));
		GbbHelpClass.setImageLoad(mContext, specialModel.getCover(), imageLoader, options, viewHolder.image);
		viewHolder.image.setOnTouchListener(ImageTouchListener.VIEW_TOUCH_LIGHT);
		viewHolder.image.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(mContext,SpecialInfoListActivity.class);
				Bundle bundle = new Bundle();
				// putSerializable only accepts Serializable values, so SpecialModel implements
				// Serializable for this hand-off.
				bundle.putSerializable("SPECIAL", specialModel);
				in.putExtras(bundle);
				mContext.startActivity(in);
				// Reflection and the Activity cast sit inside the try, so a context that is not an
				// Activity only skips the animation after the screen has started.
				ActivityAnimator activityAnim = new ActivityAnimator();
				try {
					activityAnim.getClass().getMethod("stackAnimation", Activity.class)
							.invoke(activityAnim, (Activity) mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}});
		return convertView;
	}
	  /**
	   * Caches one row's views so recycled rows skip findViewById.
	   */
	  public class ViewHolder{
		  ImageView image;
		  TextView name;
		  TextView num;
		  TextView time;
		  TextView content;
	  }
}
