/*
 * Backs a grid where the user picks several games at once. Each cell shows the game's icon, name,
 * type and size, plus a check icon. Tapping the check toggles the game's name in chooseNames and
 * adds or removes a matching "url@name@id@image" string in the static BBActivity.urls list, so the
 * two lists change together. updateChooseImage lets outside code set one visible cell's choice
 * directly, without rebinding the grid. The icon is a square a sixth of the width that
 * GbbHelpClass.getWidth reports.
 */
package com.eldera.gamebox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.help.Options;
import com.eldera.gamebox.model.GameModel;
import com.eldera.gamebox.ui.BBActivity;
import com.eldera.gamebox.ui.R;
import com.eldera.gamebox.view.RoundedCornerImageView;

import java.util.ArrayList;
import java.util.List;

public class BBAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<GameModel> mGameModels = null;
	protected ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;
	/**
	 * Selection state is keyed by game name alone, so two games with the same name share one tick
	 * and one entry here.
	 */
	private List<String> chooseNames = new ArrayList<String>();
	/**
	 * Built once in the constructor and shared by every cell, so all cells get the same icon size.
	 */
	private LinearLayout.LayoutParams layoutParams;
	private RelativeLayout.LayoutParams layoutParams2;
	
	public BBAdapter(Context context,List<GameModel> gameModels){
		this.mContext = context;
		this.mGameModels = gameModels;
		imageLoader = ImageLoader.getInstance();
		options = Options.getListOptions();
		// For example, a reported width of 720 gives 120-pixel squares.
		int width = GbbHelpClass.getWidth(mContext) / 6;
		layoutParams = new LinearLayout.LayoutParams(width,width);
		// Left, top and bottom margins of 30 pixels, with no right margin.
		layoutParams.setMargins(30, 30, 0, 30);
		layoutParams2 = new RelativeLayout.LayoutParams(width,width);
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
	public View getView(final int position, View convertView, ViewGroup arg2) {
		final GameModel gameModel = mGameModels.get(position);
		ViewHolder viewHolder = null;
		// A null convertView means a new cell, so the views are looked up once and cached in the
		// tag; recycled cells read the holder back from the tag.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_bb,null);	
			viewHolder = new ViewHolder();
			viewHolder.image_layout = (RelativeLayout)convertView.findViewById(R.id.image_layout);
			viewHolder.image_layout.setLayoutParams(layoutParams);
			viewHolder.image = (RoundedCornerImageView)convertView.findViewById(R.id.image);
			viewHolder.image.setLayoutParams(layoutParams2);
			viewHolder.name = (TextView)convertView.findViewById(R.id.name);
			viewHolder.type = (TextView)convertView.findViewById(R.id.type);
			viewHolder.size = (TextView)convertView.findViewById(R.id.size);
			viewHolder.choose_image = (ImageView)convertView.findViewById(R.id.choose_image);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		GbbHelpClass.setImageLoad(mContext, gameModel.getImage(), imageLoader, options, viewHolder.image);
		viewHolder.name.setText(gameModel.getName());
		viewHolder.type.setText(gameModel.getType());
		viewHolder.size.setText(gameModel.getSize());
		// The anonymous listener needs a final reference to this cell's holder.
		final ViewHolder holder = viewHolder;
		// The check icon follows chooseNames, so a recycled row never shows the previous game's tick.
		viewHolder.choose_image.setImageResource(chooseNames.contains(gameModel.getName()) ? R.drawable.check_ok : R.drawable.check_no);
		// The listener is set again on each bind, so it always captures the game currently shown
		// in this recycled cell.
		viewHolder.choose_image.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String name = gameModel.getName();
				String url = gameModel.getDownloadUrl();
				String id = gameModel.getId();
				String image = gameModel.getImage();
				boolean chooseState = false;//默认设置是没有选中
		        // The same test as chooseNames.contains(name), written as a loop.
		        for(String str : chooseNames){   
		            if(str.equals(name)){   
		            	chooseState = true;//如果名称包含在chooseNames集合中，就设置成已经选中
		            }   
		        }   
		        if(chooseState){//已经选择，则去掉选择  
		        	chooseNames.remove(name);
		        	// Removal only works if the string matches the added one exactly, with the
		        	// same four fields in the same order joined by '@'.
		        	BBActivity.urls.remove(url + "@" + name + "@" + id + "@" + image);//去掉选择去掉下载地址
		    		holder.choose_image.setImageResource(R.drawable.check_no);
		    	}else{//没有选择，则选择
		    		chooseNames.add(name);
		    		BBActivity.urls.add(url + "@" + name + "@" + id + "@" + image);//添加下载地址
		    		holder.choose_image.setImageResource(R.drawable.check_ok);
		    	}
		    }});
		return convertView;
	}

    //更新某项数据
    public void updateChooseImage(GridView mListView,int firstVisiblePosition,int position,boolean isChoose,String name,String url,String id,String image) {
        // position minus firstVisiblePosition is the cell's index among the grid's current
        // children. A negative index means the cell is above the visible range and nothing
        // happens. An index past the last child makes getChildAt return null, which is skipped
        // below.
        if (position - firstVisiblePosition >= 0) {
            View view = mListView.getChildAt(position - firstVisiblePosition);
            if (null != view) {
                // The holder is null if the child was never tagged in getView.
                ViewHolder holder = (ViewHolder) view.getTag();
                if (null != holder) {
                	if(isChoose){
        				// A game is added only when its name is not already chosen, which keeps
        				// duplicate entries out of both lists. If it is already chosen, the icon
        				// is left as it is.
        				boolean isAdd = true;
        				for(String str : chooseNames){
        					if(str.equals(name)){
            					isAdd = false;
            				}
        				}
        				if(isAdd){
        					chooseNames.add(name);
        					BBActivity.urls.add(url + "@" + name + "@" + id + "@" + image);//添加下载地址
        				    holder.choose_image.setImageResource(R.drawable.check_ok);
        				}
        			}else{
        				// Unselecting a name that was never chosen changes neither list, but the
        				// icon is still set to unchecked.
        				chooseNames.remove(name);
        				BBActivity.urls.remove(url + "@" + name + "@" + id + "@" + image);//去掉选择去掉下载地址
        				holder.choose_image.setImageResource(R.drawable.check_no);
        			}
                }   
            }
        }
    }
	  /**
	   * Caches one cell's views so recycled cells skip findViewById.
	   */
	  public class ViewHolder{
		  RelativeLayout image_layout;
		  RoundedCornerImageView image;
		  TextView name;
		  TextView type;
		  TextView size;
		  ImageView choose_image;
	  }
}
