/*
 * Shows a paged list of games, requested with order=score-desc, in an XListView inside a
 * PullRefreshLayout. getListViewList sends every request, for the first load, for onLoadMore after
 * it raises page, and for a pull refresh after page is reset to 1. listResponseListener and
 * errorListener share page, gamesListView and adapter with those callers, replacing the rows on
 * page 1 and appending on later pages. A null parse result, or an error with nothing listed yet,
 * brings up a failure layout whose tap retries, and a row tap opens GameInfoActicity.
 */
package com.eldera.gamebox.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.baoyz.widget.PullRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.eldera.gamebox.adapter.GameAdapter;
import com.eldera.gamebox.help.AnalysisJsonUtil;
import com.eldera.gamebox.help.FragmentBase;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.help.NetUtil;
import com.eldera.gamebox.model.GameModel;
import com.eldera.gamebox.ui.GameInfoActicity;
import com.eldera.gamebox.ui.R;
import com.eldera.gamebox.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class PJFragment extends FragmentBase implements XListView.IXListViewListener {

	public static int h = 0;

	private PullRefreshLayout layout = null;
	private XListView listView = null;

	private GameAdapter adapter;

	private int width = 0;
	private List<GameModel> gamesListView;
	/**
	 * Page asked for by the next request; it starts at 1, onLoadMore adds one and a failed request
	 * takes one off, never going below 1.
	 */
	private int page = 1;
	/**
	 * Last request sent, kept so a pull refresh can cancel a load-more that has not answered yet.
	 */
	private StringRequest stringRequest;
	private RequestQueue mQueue;
	private LinearLayout nodata;
	private ImageView loadingImage;
	private LinearLayout loadingLay;
	private LinearLayout loadingFailLay;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_jx, null);
		// Each new view gets its own request queue, which onDestroyView stops.
		mQueue = Volley.newRequestQueue(getActivity());
		width = GbbHelpClass.getWidth(getActivity());
		gamesListView = new ArrayList<GameModel>();
		// a new list view gets a new adapter for the new list
		adapter = null;
		init(view);
		getListViewList();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mQueue.stop();
	}

	@Override
	public void initLayout(View view) {
		listView = (XListView) view.findViewById(R.id.list);

		listView.setPullLoadEnable(true);
		// Pull refresh is handled by the PullRefreshLayout listener in initListener, so the list's
		// own refresh header stays off.
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(this);
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true)); // 设置图片滚动时就不加载图片,
												// 停止滑动后再加载
		layout = (PullRefreshLayout) view.findViewById(R.id.refreshLayout);
		layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
		loadingImage = (ImageView) view.findViewById(R.id.loading_image);
		Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		if (operatingAnim != null) {
			loadingImage.startAnimation(operatingAnim);
		}
		loadingLay = (LinearLayout) view.findViewById(R.id.loading_layout);
		loadingFailLay = (LinearLayout) view.findViewById(R.id.loading_fail_layout);
		// A tap on the failure layout goes to onClick, which resends the request for the current
		// page.
		loadingFailLay.setOnClickListener(this);
		// The loading layout shows until the first parsed response, or the failure layout, replaces it.
		loadingLay.setVisibility(View.VISIBLE);
		loadingFailLay.setVisibility(View.GONE);
	}

	@Override
	public void initListener(View view) {
		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (NetUtil.getAPNType(getActivity()) != -1) {
					// A load-more still in flight is dropped, or its page would be taken for page 1.
					if (stringRequest != null)
						stringRequest.cancel();
					listView.stopLoadMore();
					page = 1;
					getListViewList();
				} else {
					// With no network the spinner is stopped at once, leaving page and the rows as
					// they were.
					layout.setRefreshing(false);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position is one more than the list index, so position 1 is
				// gamesListView.get(0).
				GameModel gameModel = gamesListView.get(position - 1);
				// The key and value arrays pair up by index: game_id carries the id and game_name
				// the name.
				startAnimActivity(GameInfoActicity.class, new String[]{"game_id", "game_name"},
						new String[]{gameModel.getId(), gameModel.getName()});
			}
		});
	}

	private void getListViewList() {
		if (NetUtil.getAPNType(getActivity()) != -1) {
			String path = "http://www.gamebox.example/az/api/all2?order=score-desc&page=" + page;
			stringRequest = new StringRequest(path, listResponseListener, errorListener);
			mQueue.add(stringRequest);
		} else {
			if (dlg != null)
				dlg.dismiss();
			ShowToast("请检查网络!");
		}
	}

	Response.Listener<String> listResponseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			mQueue.cancelAll(stringRequest);
			if (dlg != null)
				dlg.dismiss();
			List<GameModel> models = AnalysisJsonUtil.analysisGameList(response);
			if (models != null) {
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.GONE);
				layout.setRefreshing(false);
				// Fewer than 10 rows marks the last page: 6 rows disables the load-more footer,
				// while 10 rows leaves it enabled.
				if (models.size() < 10) {
					listView.setPullLoadEnable(false);
				} else
					listView.setPullLoadEnable(true);
				// Page 1 answers the first load, a refresh or a retry, so its rows replace the old
				// ones; a later page closes the load-more footer and its rows are appended.
				if (page == 1)
					gamesListView.clear();
				else
					listView.stopLoadMore();
				for (GameModel model : models)
					gamesListView.add(model);
				// The adapter is created once over gamesListView on the first good response;
				// afterwards that list is changed and the adapter is only notified.
				if (adapter == null) {
					adapter = new GameAdapter(getActivity(), gamesListView, false);
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			} else {
				// A null result from the parser shows the failure layout even when earlier pages
				// are still listed.
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.VISIBLE);
				layout.setRefreshing(false);
				listView.stopLoadMore();
			}
		}
	};

	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e("TAG", error.getMessage(), error);
			// Every error, a timeout or another, ends the loading. A failed load-more asks for the
			// same page next time; a failed first load offers the tap-to-retry layout.
			if (dlg != null)
				dlg.dismiss();
			layout.setRefreshing(false);
			listView.stopLoadMore();
			// Example: a load-more moves page from 4 to 5 and fails, so page goes back to 4 and
			// the next load-more asks for 5 again; page 1 is never lowered.
			if (page > 1)
				page--;
			if (gamesListView.isEmpty()) {
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.VISIBLE);
			}
		}
	};


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.loading_fail_layout:
				loadingLay.setVisibility(View.VISIBLE);
				loadingFailLay.setVisibility(View.GONE);
				getListViewList();
				break;
			default:
				break;
		}
	}

	/*
	 * 加载下一页
	 */
	@Override
	public void onLoadMore() {
		if (NetUtil.getAPNType(getActivity()) != -1) {
			// The page number goes up before the request is sent; a failed request steps it back.
			page = page + 1;
			getListViewList();
		} else {
			listView.stopLoadMore();
		}
	}

	@Override
	public void onRefresh() {

	}
}
