/*
 * Backs a list of TypeModel entries, where each row shows a cover image, a name and an app count.
 * The constructor computes one square size for all covers: a sixth of the width that
 * GbbHelpClass.getWidth reports. getView binds the model at each position into a recycled row
 * through a ViewHolder kept on the row's tag. refresh only tells the attached list to redraw after
 * the caller has changed the shared list.
 */
package com.eldera.gamebox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.help.Options;
import com.eldera.gamebox.model.TypeModel;
import com.eldera.gamebox.ui.R;
import com.eldera.gamebox.view.RoundedCornerImageView;

import java.util.List;

public class TypeAdapter extends BaseAdapter {

	private Context mContext = null;
	/**
	 * The caller's list is held by reference, so changes made to it elsewhere appear after
	 * refresh.
	 */
	private List<TypeModel> mTypeModels = null;
	private LinearLayout.LayoutParams layoutParams = null;
	protected ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;

	public TypeAdapter(Context context, List<TypeModel> typeModels) {
		mContext = context;
		mTypeModels = typeModels;
		imageLoader = ImageLoader.getInstance();
		options = Options.getListOptions();
		// Integer division, so a reported width of 1080 gives covers of 180 by 180.
		int width = GbbHelpClass.getWidth(mContext) / 6;
		layoutParams = new LinearLayout.LayoutParams(width, width);
		// Left, top and bottom margins are 30 pixels and the right margin is zero.
		layoutParams.setMargins(30, 30, 0, 30);
	}

	@Override
	public int getCount() {
		return mTypeModels.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		TypeModel typeModel = mTypeModels.get(position);
		// A row is inflated and its views looked up only when no recycled row is offered; a
		// recycled row reuses the cached holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_type, null);
			viewHolder = new ViewHolder();
			viewHolder.image = (RoundedCornerImageView) convertView.findViewById(R.id.image);
			// All rows share this one params object, so every cover gets the same square size.
			viewHolder.image.setLayoutParams(layoutParams);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.total = (TextView) convertView.findViewById(R.id.total);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		GbbHelpClass.setImageLoad(mContext, typeModel.getCover(), imageLoader, options,
				viewHolder.image);
		viewHolder.name.setText(typeModel.getName());
		// The count is placed inside fixed Chinese text around the number.
		viewHolder.total.setText("共" + typeModel.getApp_total() + "款");
		return convertView;
	}

	public class ViewHolder {
		RoundedCornerImageView image;
		TextView name;
		TextView total;
	}
}
