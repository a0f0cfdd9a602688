/*
 * Shows a featured screen: a banner pager of recommended games above a paged game list, both
 * fetched over HTTP with Volley. A first load, a pull-down refresh or a retry runs in two steps:
 * the banner response builds the pager on the header view and only then requests the current list
 * page. Load-more skips the banner and requests the list directly. The shared page counter and
 * stringRequest field tie load-more, refresh and error handling together: load-more raises the
 * page, refresh resets it to 1 and a failed request lowers it. While the fragment is started, a
 * background timer posts to a main-thread handler that advances the banner every five seconds.
 */
package com.eldera.gamebox.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.baoyz.widget.PullRefreshLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.eldera.gamebox.adapter.GameAdapter;
import com.eldera.gamebox.help.AnalysisJsonUtil;
import com.eldera.gamebox.help.FragmentBase;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.help.ImageTouchListener;
import com.eldera.gamebox.help.NetUtil;
import com.eldera.gamebox.help.Options;
import com.eldera.gamebox.model.GameModel;
import com.eldera.gamebox.ui.BBActivity;
import com.eldera.gamebox.ui.GameInfoActicity;
import com.eldera.gamebox.ui.GameListActivity;
import com.eldera.gamebox.ui.R;
import com.eldera.gamebox.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** 
 * 
 *       精选界面
 */
public class JXFragment extends FragmentBase implements XListView.IXListViewListener{
	/**
	 * Pull-down refresh wrapper whose spinner is stopped by each list response, by each error and
	 * by a refresh made while offline.
	 */
	private PullRefreshLayout layout = null;
	// viewpage
	private ViewPager viewPager = null;
	// 当前位置
	private int currentItem = 0;
	// listview
	public static XListView listView = null;
	public static int h = 0;

	// 初始化ImageLoader
	private ImageLoader imageLoader = null;
	// DisplayImageOptions是用于设置图片显示的类
	private DisplayImageOptions options = null;

	// list
	private List<GameModel> gamesViewPager;
	/**
	 * Backs the GameAdapter. It is cleared and refilled in place on page 1 and appended to on
	 * later pages, so the adapter keeps the same list instance.
	 */
	private List<GameModel> gamesListView;
	/**
	 * Null until the first successful list response of this view, which is also when topView is
	 * added as a header.
	 */
	private GameAdapter adapter;
	private MyAdapter viewpageAdapter;

	// 屏幕宽度
	private int w = 0;

	private TextView page_text, title;

	/**
	 * Header holding the banner pager, its title, the page indicator and the four zone buttons; it
	 * is inflated with no parent and added to the list only after the first list page arrives.
	 */
	private View topView;

	/**
	 * 1-based page number sent in the list request; onLoadMore raises it before requesting,
	 * refresh resets it to 1, and the error handler lowers it again.
	 */
	private int page = 1;

	private ImageView loadingImage;
	private LinearLayout loadingLay, loadingFailLay;
	private LinearLayout nodata;

	/**
	 * A new queue is built for each created view and stopped in onDestroyView.
	 */
	private RequestQueue mQueue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_jx, null);
		// 初始化mQueue
		mQueue = Volley.newRequestQueue(getActivity());
		// Screen width; the banner height is derived from it.
		w = GbbHelpClass.getWidth(getActivity());
		gamesViewPager = new ArrayList<GameModel>();
		gamesListView = new ArrayList<GameModel>();
		// a new list view gets a new adapter, and the header, for the new list
		adapter = null;
		imageLoader = ImageLoader.getInstance();
		options = Options.getListOptions2();
		this.init(view);
		// Starts the two-step load: the banner first, then page 1 of the list from the banner
		// response.
		this.getViewPagerList();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Halts this view's queue; the next onCreateView builds a new one.
		mQueue.stop();
	}

	@Override
	public void initLayout(View view) {

		// 先初始化topView布局，不然没法定位为findViewById
		topView = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_tj_top_layout, null);

		// 加载更多中的ListView
		listView = (XListView) view.findViewById(R.id.list);
		// Pulling up to load more is on, while the list's own pull-to-refresh is off; refreshing
		// goes through the PullRefreshLayout instead, which is why the list listener's onRefresh
		// is empty.
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(this);
		// Pauses image loading while the list scrolls and while it flings.
		listView.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true));

		// 下拉刷新
		layout = (PullRefreshLayout) view.findViewById(R.id.refreshLayout);
		// 设置显示样式
		layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);

		// 加载动画
		loadingImage = (ImageView) view.findViewById(R.id.loading_image);
		Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		if (operatingAnim != null) {
			loadingImage.startAnimation(operatingAnim);
		}

		// 加载
		loadingLay = (LinearLayout) view.findViewById(R.id.loading_layout);
		loadingFailLay = (LinearLayout) view
				.findViewById(R.id.loading_fail_layout);
		// The failure layout works as a retry button, handled in onClick.
		loadingFailLay.setOnClickListener(this);
		// The screen starts in the loading state until a list response or an error changes it.
		loadingLay.setVisibility(View.VISIBLE);
		loadingFailLay.setVisibility(View.GONE);

	}

	@Override
	public void initListener(View view) {
		// 顶部专区
		topView.findViewById(R.id.btn1).setOnClickListener(this);
		topView.findViewById(R.id.btn2).setOnClickListener(this);
		topView.findViewById(R.id.btn3).setOnClickListener(this);
		topView.findViewById(R.id.btn4).setOnClickListener(this);

		// 下拉刷新
		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// 检查是否联网
				if (NetUtil.getAPNType(getActivity()) != -1) {
					// A load-more still in flight is dropped, or its page would be taken for page 1.
					if (stringRequest != null) {
						stringRequest.cancel();
					}
					listView.stopLoadMore();
					// Refresh restarts from the banner request, which in turn requests page 1 and
					// clears the list when it arrives.
					page = 1;
					getViewPagerList();
				} else {
					// While offline, nothing is fetched; only the spinner is stopped.
					layout.setRefreshing(false);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Two header views sit above the games, the list's own and topView, so position 2
				// is the first game; for example, position 5 opens gamesListView.get(3).
				GameModel gameModel = gamesListView.get(position - 2);
				startAnimActivity(GameInfoActicity.class,
						new String[] { "game_id","game_name" },
						new String[] { gameModel.getId(),gameModel.getName() });
			}
		});
	}

	/**
	 * The most recent request, either banner or list. Refresh cancels it, and each response
	 * handler cancels it in the queue.
	 */
	private StringRequest stringRequest;
	Response.Listener<String> viewpager_list_l = new Response.Listener<String>() {

		@Override
		public void onResponse(String json) {
			mQueue.cancelAll(stringRequest);
			gamesViewPager = AnalysisJsonUtil.analysisTjList(json);
			// setImageLay reads the first banner, so it expects the parsed list to hold at least
			// one entry.
			setImageLay();

			// The list is requested only once the banner has arrived.
			getListViewList();
		}
	};
	Response.Listener<String> listView_list_l = new Response.Listener<String>() {

		@Override
		public void onResponse(String json) {
			mQueue.cancelAll(stringRequest);
			if (dlg != null) {
				dlg.dismiss();
			}
			// A null result means the response could not be used and leads to the retry layout.
			List<GameModel> list = AnalysisJsonUtil.analysisGameList(json);
			if (list != null) {
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.GONE);
				layout.setRefreshing(false);

				// A page with fewer than 10 games is taken as the last one, so load-more is
				// switched off; 7 games turn it off, 10 keep it on.
				if (list.size() < 10) {
					listView.setPullLoadEnable(false);
				} else {
					listView.setPullLoadEnable(true);
				}

				// Page 1 replaces the list; later pages append to it and end the load-more footer.
				if (page == 1) {
					gamesListView.clear();
				} else {
					listView.stopLoadMore();
				}
				for (GameModel temp : list) {
					gamesListView.add(temp);
				}
				if (adapter == null) {
					adapter = new GameAdapter(getActivity(),
									gamesListView,false);
					listView.setAdapter(adapter);
					// topView is added only while the list holds its single own header, so it is
					// never added twice to the same list.
					if (listView.getHeaderViewsCount() == 1) {
						listView.addHeaderView(topView);
					}
				} else {
					// Later responses reuse the adapter over the same list instance.
					adapter.notifyDataSetChanged();
				}
			} else {
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.VISIBLE);
				layout.setRefreshing(false);
				listView.stopLoadMore();
			}
		}
	};

	// 网络连接异常
	Response.ErrorListener el = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e("TAG", error.getMessage(), error);
			// Every error, a timeout or another, ends the loading. A failed load-more asks for the
			// same page next time; a failed first load offers the tap-to-retry layout.
			if (dlg != null) {
				dlg.dismiss();
			}
			layout.setRefreshing(false);
			listView.stopLoadMore();
			// For example, a failed request for page 3 sets page back to 2, so the next load-more
			// asks for 3 again.
			if (page > 1) {
				page--;
			}
			// The retry layout appears only when nothing is shown; games already on screen stay
			// after a failed load-more.
			if (gamesListView.isEmpty()) {
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * 获取viewPager乌东西
	 */
	private void getViewPagerList() {
		// 检查是否联网
		if (NetUtil.getAPNType(getActivity()) != -1) {
			String path = "http://www.gamebox.example/az/api/recommends" ;
			// The banner request carries no page parameter.
			stringRequest = new StringRequest(path, viewpager_list_l, el);
			mQueue.add(stringRequest);
		} else {
			if (dlg != null) {
				dlg.dismiss();
			}
			ShowToast("请检查网络!");
		}
	}

	/**
	 * 获取listView乌东西
	 */
	private void getListViewList() {
		// 检查是否联网
		if (NetUtil.getAPNType(getActivity()) != -1) {
			// Sends the current page value with a fixed property filter of 16.
			String path = "http://www.gamebox.example/az/api/all2?"
					+ "property=16&" + "page=" +page;
			stringRequest = new StringRequest(path, listView_list_l, el);
			mQueue.add(stringRequest);
		} else {
			if (dlg != null) {
				dlg.dismiss();
			}
			ShowToast("请检查网络!");
		}
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		// The three zone buttons open GameListActivity with a title and a relative query ending in
		// "page=", with the page number left off; btn4 opens BBActivity with no extras.
		switch (v.getId()) {
		case R.id.btn1:
			// 软件
			startAnimActivity(GameListActivity.class,
					new String[] { "title", "url" }, new String[] { "软件专区",
							"all2?category_id=23&page=" });
			break;
		case R.id.btn2:
			// 单机
			startAnimActivity(GameListActivity.class,
					new String[] { "title", "url" }, new String[] { "单机专区",
							"all2?category_id=24&page=" });
			break;
		case R.id.btn3:
			// 网游
			startAnimActivity(GameListActivity.class,
					new String[] { "title", "url" }, new String[] { "网游专区",
							"all2?category_id=17&page=" });
			break;
		case R.id.btn4:
			// BB
			startAnimActivity(BBActivity.class, null, null);
			break;
		case R.id.loading_fail_layout:
			// 重试
			loadingLay.setVisibility(View.VISIBLE);
			loadingFailLay.setVisibility(View.GONE);
			// Retry restarts the two-step load from the banner and keeps the current page value.
			getViewPagerList();
			break;

		default:
			break;
		}
	}

	/**
	 * ViewPage点击切换适配器
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Follows gamesViewPager, which is replaced on each banner response, at which point
			// setImageLay also sets a new adapter.
			return gamesViewPager.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			// Each page is full width and 4/9 as tall; a width of 1080 gives a height of 480.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					w, w * 4 / 9);

			ImageView imageView = new ImageView(getActivity());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);// 设定缩放规则，保持长宽比，剪切超出的部分
			imageView.setLayoutParams(params);
			imageView.setOnTouchListener(ImageTouchListener.VIEW_TOUCH_LIGHT);
			// Opens the detail screen of the banner at the position captured when this page was
			// built.
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					System.out.println(gamesViewPager.get(position).getId());
					
					startAnimActivity(GameInfoActicity.class,
							new String[] { "game_id", "game_name" },
							new String[] { gamesViewPager.get(position).getId(),
									gamesViewPager.get(position).getName() });
					
				}
			});
			String photoPath = gamesViewPager.get(position).getImage();

			// An OutOfMemoryError while starting the image load is caught; the view is still
			// added, without its image.
			try {
				imageLoader.displayImage(photoPath, imageView, options);
			} catch (OutOfMemoryError e) {
			}

			try {
				((ViewPager) container).addView(imageView);
			} catch (Exception e) {
			}
			return imageView;
		}

		/**
		 * The pager removes pages it no longer needs; instantiateItem builds a fresh ImageView
		 * each time one is needed again.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		/**
		 * No pager state is saved, and restoreState ignores what it is given.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	/**
	 * ViewPage点击改变显示位置
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Swipes update currentItem, so the timer continues from the page the user chose.
			currentItem = position;
			// The indicator is 1-based: position 0 of 5 banners shows "1/5".
			page_text.setText(currentItem + 1 + "/" + gamesViewPager.size());
			title.setText(gamesViewPager.get(position).getName());
		}

	}

	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

		// 检查是否联网
		if (NetUtil.getAPNType(getActivity()) != -1) {
			// The page is raised before the request; the error handler lowers it again if the
			// request fails.
			page++;
			getListViewList();
		} else {
			// While offline, the footer is stopped and the page stays unchanged.
			listView.stopLoadMore();
		}
	}

	/**
	 * 设置图片界面
	 */
	public void setImageLay() {
		// Runs on each banner response; it looks the header views up again and attaches a new
		// listener and a new adapter.
		title = (TextView) topView.findViewById(R.id.title);
		page_text = (TextView) topView.findViewById(R.id.page_text);
		// 加载大小
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w,
				w * 4 / 9);

		viewPager = (ViewPager) topView.findViewById(R.id.vp);
		viewPager.setLayoutParams(params);
		viewPager.setCurrentItem(0);// 设置ViewPager当前页
		viewPager.setOnPageChangeListener(new MyPageChangeListener());// 设置ViewPager页面滚动监听器

		viewpageAdapter = new MyAdapter();
		viewPager.setAdapter(viewpageAdapter);// 设置ViewPager适配器
		// The title starts at the first banner; later changes come from onPageSelected.
		title.setText(gamesViewPager.get(0).getName());
		
	}
	
	@Override
	public void onStart() {
		// 定时器，广告栏每隔5秒改变
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// A new executor is made on each start, because one that has been shut down cannot be
		// reused; the first tick comes after 1 s, then one every 5 s.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 5,
				TimeUnit.SECONDS);
		super.onStart();
	}

	@Override
	public void onStop() {
		// Stops further ticks while the fragment is not started.
		scheduledExecutorService.shutdown();
		super.onStop();
	}
	private ScheduledExecutorService scheduledExecutorService;

	// 异步处理，显示广告位置
	private Handler handler = new Handler() {
		// The timer runs off the main thread, so it only posts here: the next page is chosen on the
		// main thread, where swipes and refreshes change the index and the banner list.
		public void handleMessage(Message msg) {
			// nothing to scroll before the banner has arrived
			if (gamesViewPager.isEmpty()) {
				return;
			}
			// Wraps around to the first banner; with 4 banners, index 3 goes to 0.
			currentItem = (currentItem + 1) % gamesViewPager.size();
			viewPager.setCurrentItem(currentItem);
		};
	};

	// 滚动任务
	private class ScrollTask implements Runnable {
		public void run() {
			handler.obtainMessage().sendToTarget();
		}
	}
}
