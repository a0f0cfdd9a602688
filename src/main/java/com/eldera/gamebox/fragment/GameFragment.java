/*
 * Builds a tabbed game browser in which a row of radio-button tabs drives a ViewPager of six child
 * fragments, with a sliding cursor under the checked tab. onCreateView inflates the layout and
 * then runs init, setListener, initTabContent and initTabValue in that order: the later steps need
 * group, vPager, listViews and cursorWidth to have been set while init(view) ran. Checking a tab
 * animates the cursor, switches the page and scrolls the tab strip. Swiping a page clicks the
 * matching tab, so both controls stay in step through the tab listener.
 */
package com.eldera.gamebox.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.eldera.gamebox.adapter.IndexFragmentPagerAdapter;
import com.eldera.gamebox.help.FragmentBase;
import com.eldera.gamebox.ui.R;
import com.eldera.gamebox.view.SyncHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public class GameFragment extends FragmentBase  {
	/**
	 * 分页控件，单选框组
	 */
	private RadioGroup group = null;
	
	public static RelativeLayout ll_tab;
	private RelativeLayout rl_scroll;
	private ImageView cursor;
	private ImageView main_iv_left;
	private ImageView main_iv_right;
	private ViewPager vPager;
	private SyncHorizontalScrollView mhsv;
	/**
	 * 分页标签按钮
	 */
	private List<RadioButton> rb_pages = new ArrayList<RadioButton>();
	private ArrayList<Fragment> listViews;

	private String[] tagNames = { "精选", "分类", "最新", "排行", "好评","专题"};

	/**
	 * Fixed tab and cursor width in pixels, one fifth of the screen width, so five tabs fill the
	 * strip and the rest scroll.
	 */
	private int cursorWidth;
	/**
	 * Left edge of the last checked tab, used as the start x of the next cursor animation so that
	 * it slides from where it stopped.
	 */
	private int mCurrentCheckedRadioLeft;
	public static RelativeLayout edit_tags_top_layout;


	@Override
	public View onCreateView(LayoutInflater inflater,
			 ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_game_index, null);
		init(view);
		setListener();
		initTabContent();
		initTabValue();
		return view;
	}

	@Override
	public void initLayout(View view) {
		group = (RadioGroup) view.findViewById(R.id.tags);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// For example, a 1080-pixel-wide screen gives 216-pixel tabs.
		cursorWidth = dm.widthPixels / 5;
		ll_tab=(RelativeLayout) view.findViewById(R.id.ll_tab);
		mhsv = (SyncHorizontalScrollView) view.findViewById(R.id.mhsv2);
		rl_scroll = (RelativeLayout) view.findViewById(R.id.rl_scroll2);
		cursor = (ImageView) view.findViewById(R.id.cursor2);
		main_iv_left = (ImageView) view.findViewById(R.id.main_iv_left);
		main_iv_right = (ImageView) view.findViewById(R.id.main_iv_right);
		vPager = (ViewPager) view.findViewById(R.id.vPager2);
		ViewGroup.LayoutParams params = cursor.getLayoutParams();
		params.width = cursorWidth;
		cursor.setLayoutParams(params);
		mhsv.setSomeParam(rl_scroll, main_iv_left, main_iv_right,
				getActivity());
		listViews = new ArrayList<Fragment>();

		listViews.add(new JXFragment());
		listViews.add(new TypeIndexFragment());
		listViews.add(new NewFragment());
		listViews.add(new SortFragment());
		listViews.add(new PJFragment());
		listViews.add(new SpecialFragment());
		
		IndexFragmentPagerAdapter mainAdapter = new IndexFragmentPagerAdapter(
				getChildFragmentManager(), listViews);
		vPager.setAdapter(mainAdapter);
		vPager.setCurrentItem(0);
		//锁定页面在屏幕上，避免重复加载
		vPager.setOffscreenPageLimit(listViews.size());
	}
	
	@Override
	public void onClick(View v) {
	}
	@Override
	public void initListener(View view) {
		
	}


	private void setListener() {
		group.setOnCheckedChangeListener(tab_onCheckedChangeListener);
		vPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * Inflates one radio button per tag name and gives each an id equal to its index, so a
	 * checkedId can be used directly as a child index in the group. The first button starts
	 * checked.
	 */
	private void initTabContent() {
		rb_pages.clear();
		for (int i = 0; i < tagNames.length; i++) {
			RadioButton rb = (RadioButton) LayoutInflater.from(getActivity())
					.inflate(R.layout.tabgroup_item, null);
			if (i == 0) {
				rb.setChecked(true);
			}
			rb.setId(i);
			rb.setText(tagNames[i]);
			rb.setLayoutParams(new RelativeLayout.LayoutParams(cursorWidth,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			rb_pages.add(rb);
		}
	}

	/**
	 * Reads rb_pages by listViews' index, so there must be at least as many tag names as pages;
	 * both counts are six here.
	 */
	private void initTabValue() {
		group.removeAllViews();
		for (int j = 0; j < listViews.size(); j++) {
			group.addView(rb_pages.get(j));
		}
	}

	/**
	 * 切换标签时移动游标、切换页面并滚动标签栏
	 */
	private RadioGroup.OnCheckedChangeListener tab_onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			try {
				// getChildAt returns null for an index outside the group, which skips ids that are
				// not tab indices.
				if (group != null && group.getChildCount() > 0
						&& group.getChildAt(checkedId) != null) {
					TranslateAnimation animation = new TranslateAnimation(
							mCurrentCheckedRadioLeft,
							((RadioButton) group.getChildAt(checkedId))
									.getLeft(), 0f, 0f);
					animation.setInterpolator(new LinearInterpolator());
					animation.setDuration(100);
					// Fill-after keeps the cursor at the animation's end position rather than
					// snapping back to its layout position.
					animation.setFillAfter(true);

					cursor.startAnimation(animation);// 开始动画

					vPager.setCurrentItem(checkedId);

					mCurrentCheckedRadioLeft = ((RadioButton) group
							.getChildAt(checkedId)).getLeft();

					// From the third tab onward, this scrolls so the checked tab lands where tab 2
					// sits. With 216-pixel tabs, checking tab 4 (left 864) scrolls to 864 − 432 =
					// 432. For tabs 0 and 1, it asks for a negative offset, meaning the strip's
					// start.
					mhsv.smoothScrollTo(
							(checkedId > 1 ? ((RadioButton) group
									.getChildAt(checkedId)).getLeft() : 0)
									- ((RadioButton) group.getChildAt(2))
											.getLeft(), 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	
	};
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			if (rb_pages != null && rb_pages.size() > position) {
				// performClick checks the tab, which runs the tab listener, so the cursor and the
				// strip scroll also follow swipes.
				rb_pages.get(position).performClick();
			}
			// Drops the image loader's in-memory bitmaps on every page change.
			ImageLoader.getInstance().clearMemoryCache();
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}



}
