/*
 * Shows the personal menu: six tiles, each opening another screen, except the comment tile, which
 * shows a toast. The tiles are sized to fill the screen below the top layout and both bars.
 * newInstance stores the top-bar and tab-bar heights in the arguments, onCreateView reads them
 * back, and initLayout subtracts them when computing each tile's height.
 */
package com.eldera.gamebox.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jallemex.providers.downloads.ui.DownloadList;
import com.eldera.gamebox.help.FragmentBase;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.ui.AppManagerActivity;
import com.eldera.gamebox.ui.CollectGameListActivity;
import com.eldera.gamebox.ui.R;
import com.eldera.gamebox.ui.SettingActivity;
import com.eldera.gamebox.ui.TicklingActivity;

public class MeFragment extends FragmentBase {

	private LinearLayout top_layout, download_layout, yingyongguanli_btn,
			collect_btn, comment_btn, ticking_btn, setting_btn;

	private int topBarHeight = 0, tabBarHeight = 0;

	/**
	 * The fragment must be created here, because onCreateView reads "h1" and "h2" from the
	 * arguments, and getArguments() is null on an instance built without them.
	 */
	public static MeFragment newInstance(int topBarHeight, int tabBarHeight) {
		MeFragment fragment = new MeFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("h1", topBarHeight);
		bundle.putInt("h2", tabBarHeight);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_me, null);
		topBarHeight = this.getArguments().getInt("h1");
		tabBarHeight = this.getArguments().getInt("h2");
		this.init(view);

		return view;
	}

	@Override
	public void initLayout(View view) {
		// 顶层
		top_layout = (LinearLayout) view.findViewById(R.id.top_layout);
		// Measuring with UNSPECIFIED gives the top layout's natural height before it has been laid
		// out; the tile height below subtracts it.
		top_layout.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED));

		// Half the screen width, so two tiles fit side by side.
		int w = GbbHelpClass.getWidth(getActivity()) / 2;
		// What is left after the top layout, both bars and a fixed 60 px is split into three rows,
		// e.g. (1920 - 200 - 150 - 100 - 60) / 3 = 470.
		int h = (GbbHelpClass.getHeight(getActivity())
				- top_layout.getMeasuredHeight() - topBarHeight - tabBarHeight - 60) / 3;
		// One LayoutParams object is shared by all six tiles, so they all get the same size.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);

		download_layout = (LinearLayout) view.findViewById(R.id.download_layout);
		yingyongguanli_btn = (LinearLayout) view
				.findViewById(R.id.yingyongguanli_btn);
		collect_btn = (LinearLayout) view.findViewById(R.id.collect_btn);
		comment_btn = (LinearLayout) view.findViewById(R.id.comment_btn);
		ticking_btn = (LinearLayout) view.findViewById(R.id.ticking_btn);
		setting_btn = (LinearLayout) view.findViewById(R.id.setting_btn);

		download_layout.setLayoutParams(layoutParams);
		yingyongguanli_btn.setLayoutParams(layoutParams);
		collect_btn.setLayoutParams(layoutParams);
		comment_btn.setLayoutParams(layoutParams);
		ticking_btn.setLayoutParams(layoutParams);
		setting_btn.setLayoutParams(layoutParams);

	}

	@Override
	public void initListener(View view) {
		// All six tiles send their clicks to onClick.
		download_layout.setOnClickListener(this);
		yingyongguanli_btn.setOnClickListener(this);
		collect_btn.setOnClickListener(this);
		comment_btn.setOnClickListener(this);
		ticking_btn.setOnClickListener(this);
		setting_btn.setOnClickListener(this);
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.collect_btn:
			// 收藏
			startAnimActivity(CollectGameListActivity.class, null, null);
			break;
		case R.id.download_layout:
			// 下载列表
			startAnimActivity(DownloadList.class, null, null);
			break;
		case R.id.yingyongguanli_btn:
			// 应用管理
			startAnimActivity(AppManagerActivity.class, null, null);

			break;
		case R.id.comment_btn:
			// 评论
			ShowToast("评论功能即将开通,敬请期待!");
			break;
		case R.id.ticking_btn:
			startAnimActivity(TicklingActivity.class, null, null);
			break;

		case R.id.setting_btn:
			startAnimActivity(SettingActivity.class, null, null);
			break;
		default:
			break;

		}
	}

}
