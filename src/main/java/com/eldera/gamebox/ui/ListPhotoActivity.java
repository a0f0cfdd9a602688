/*
 * Full-screen swipeable image viewer for a comma-separated list of image addresses passed in the
 * "path" extra, opening at the index given in the "ID" extra. A HackyViewPager backed by
 * SamplePagerAdapter inflates one page per image and loads it through the shared ImageLoader,
 * driving a progress bar on each page. A page-change listener keeps the "n/total" counter current.
 * Tapping a photo or pressing back clears the loader's memory cache and closes the screen, and
 * analytics resume and pause calls follow the activity lifecycle.
 */
package com.eldera.gamebox.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.eldera.gamebox.help.BaseActivity;
import com.eldera.gamebox.help.Options;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ListPhotoActivity extends BaseActivity {

	/**
	 * Key under which the pager's locked flag is read back from saved instance state.
	 */
	private static final String ISLOCKED_ARG = "isLocked";
	private ArrayList<View> listViews = null;
	private HackyViewPager pager;
	private SamplePagerAdapter adapter;
	protected ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;
	private TextView page_num;
	private RelativeLayout.LayoutParams layoutParams;
	/**
	 * Photo views of the pages the adapter currently has instantiated.
	 */
	private ArrayList<PhotoView> photoViews = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_image);
		imageLoader = ImageLoader.getInstance();
		options = Options.getListOptions3();
		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Each comma separates one page; for example, "a.jpg,b.jpg" gives two pages, with the
		// counter reading "1/2" on the first.
		String[] images = getIntent().getStringExtra("path").split(",");
		photoViews = new ArrayList<PhotoView>();
		page_num = (TextView) findViewById(R.id.page_num);
		final int pageNum = images.length;
		pager = ((HackyViewPager) findViewById(R.id.viewpager));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				page_num.setText((position + 1) + "/" + pageNum);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		adapter = new SamplePagerAdapter(images);
		pager.setAdapter(adapter);
		// The start index comes as a decimal string and is zero-based, so ID "2" with five images
		// opens the third page; the counter is also set directly here to show "3/5" from the
		// start.
		int id = Integer.parseInt(getIntent().getStringExtra("ID"));
		pager.setCurrentItem(id);
		page_num.setText((id + 1) + "/" + pageNum);

		if (savedInstanceState != null) {
			// Read only when the activity is being recreated; if the key is absent, false is used.
			boolean isLocked = savedInstanceState.getBoolean(ISLOCKED_ARG,
					false);
			pager.setLocked(isLocked);
		}
	}

	class SamplePagerAdapter extends PagerAdapter {

		private String[] images;
		private int size;

		public SamplePagerAdapter(String[] images) {
			this.images = images;
			// A null array gives a count of 0, so the pager shows no pages.
			size = images == null ? 0 : images.length;
		}

		@Override
		public int getCount() {
			return size;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			final String path = images[position];
			View view = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.view_show_image_layout, null);
			final ProgressBar progressBar = (ProgressBar) view
					.findViewById(R.id.pro);
			final PhotoView photoView = (PhotoView) view
					.findViewById(R.id.image);
			// Every instantiated page is added here, and destroyItem removes it again, so this
			// list holds only the pages the pager keeps.
			photoViews.add(photoView);
			photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					// Releases the bitmaps the loader holds in memory, then closes the viewer.
					imageLoader.clearMemoryCache();
					finish();
				}

			});
			try {
				// The progress bar is shown when loading starts and hidden on failure or
				// completion, while the progress listener sets its maximum to the total and its
				// value to the amount received so far.
				imageLoader.displayImage(path, photoView, options,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String arg0, View arg1) {
								progressBar.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String arg0,
									View arg1, FailReason arg2) {
								progressBar.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onLoadingComplete(String arg0,
									View arg1, Bitmap arg2) {
								progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String arg0,
									View arg1) {
							}
						}, new ImageLoadingProgressListener() {
							public void onProgressUpdate(String imageUri,
									View view, int current, int total) {
								progressBar.setMax(total);
								progressBar.setProgress(current);
							}
						});
			} catch (OutOfMemoryError e) {

			}
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// Looks up the PhotoView inside the page being destroyed, which is the same instance
			// instantiateItem added to photoViews.
			photoViews.remove(((View) object).findViewById(R.id.image));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its own view, because instantiateItem returns the inflated
			// view as the key object.
			return view == object;
		}

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void initLayout() {

	}

	@Override
	public void initListener() {

	}

	public void loadUrl(StringBuilder data, WebView web) {
		// Loads the markup as UTF-8 HTML with no base URL, then reloads the page.
		web.loadData(data.toString(), "text/html; charset=UTF-8", null);
		web.reload();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Back clears the loader's memory cache, finishes and consumes the key; every other key
	 * returns false without being passed to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			imageLoader.clearMemoryCache();
			finish();
			flag = true;
		}
		return flag;
	}

	public class JsToJava {
		@JavascriptInterface
		@SuppressLint("NewApi")
		public void finshActivity(String str) {
			finish();
		}
	}

}
