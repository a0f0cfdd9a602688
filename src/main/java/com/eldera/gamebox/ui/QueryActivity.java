/*
 * Lets the user search the server's game catalogue, starting from a row of popular keywords
 * fetched from the server when the screen opens. Tapping a keyword tag or the query button
 * URL-encodes the text into `keywords`, slides in the `div2` results panel and fetches page 1.
 * Later pages come from the list's load-more callback, and the pull-to-refresh layout reloads page
 * 1. Both requests share one error listener. `page`, `keywords` and `gamesListView` are shared
 * between the request builders and the response listeners.
 */
package com.eldera.gamebox.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.eldera.gamebox.help.BaseActivity;
import com.eldera.gamebox.help.NetUtil;
import com.eldera.gamebox.model.GameModel;
import com.eldera.gamebox.view.ClearEditText;
import com.eldera.gamebox.view.InviteFrientView;
import com.eldera.gamebox.view.XListView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class QueryActivity extends BaseActivity implements
		XListView.IXListViewListener {

	private PullRefreshLayout layout = null;
	private XListView listView = null;
	private GameAdapter adapter;

	private ClearEditText query_edit;

	private LinearLayout div1;
	private RelativeLayout div2;

	private InviteFrientView query_tags_layout;

	/**
	 * One-based result page. It is raised before a load-more request and lowered again by the
	 * error listener, so a retry asks for the same page.
	 */
	private int page = 1;
	/**
	 * Holds the already URL-encoded search text. It stays empty until `query()` runs.
	 */
	private String keywords = "";

	private LinearLayout loadingLay;
	private LinearLayout loadingFailLay;

	private ImageView loadingImage;

	private RequestQueue mQueue;
	private StringRequest stringRequest;

	/**
	 * Backing list handed to the adapter. It is only ever cleared and appended in place, so
	 * `notifyDataSetChanged` is enough to refresh the view.
	 */
	private List<GameModel> gamesListView;

	private LinearLayout nodata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query);
		mQueue = Volley.newRequestQueue(getApplicationContext());
		gamesListView = new ArrayList<GameModel>();
		init();
		getList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue's dispatchers when the screen closes, so queued requests are not
		// processed afterwards.
		mQueue.stop();
	}

	@Override
	public void initLayout() {
		query_edit = (ClearEditText) findViewById(R.id.query_edit);
		query_tags_layout = (InviteFrientView) findViewById(R.id.query_tags_layout);
		div1 = (LinearLayout) findViewById(R.id.div1);
		div2 = (RelativeLayout) findViewById(R.id.div2);

		listView = (XListView) findViewById(R.id.list);
		listView.setPullLoadEnable(true);
		// Pull-to-refresh is handled by the surrounding `PullRefreshLayout`, so the list's own
		// refresh header is off and `onRefresh` below is empty.
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(this);
		// Pauses image loading while the list is scrolling and while it is flinging.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));

		layout = (PullRefreshLayout) findViewById(R.id.refreshLayout);
		layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);

		loadingImage = (ImageView) findViewById(R.id.loading_image);
		Animation operatingAnim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		if (operatingAnim != null) {
			loadingImage.startAnimation(operatingAnim);
		}
		loadingLay = (LinearLayout) findViewById(R.id.loading_layout);
		loadingFailLay = (LinearLayout) findViewById(R.id.loading_fail_layout);
		loadingFailLay.setOnClickListener(this);
		// The spinner stays up until the first search response arrives, or a failure swaps it for
		// the tappable retry layout.
		loadingLay.setVisibility(View.VISIBLE);
		loadingFailLay.setVisibility(View.GONE);
	}

	@Override
	public void initListener() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.query_btn).setOnClickListener(this);
		findViewById(R.id.refresh_btn).setOnClickListener(this);

		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A network type of -1 is treated as no connection. In that case the refresh
				// spinner is stopped at once instead of waiting for a response.
				if (NetUtil.getAPNType(getApplicationContext()) != -1) {
					page = 1;
					getListViewList();
				} else {
					layout.setRefreshing(false);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position counts the list header
				GameModel gameModel = gamesListView.get(position - 1);
				startAnimActivity(GameInfoActicity.class, new String[] {
						"game_id", "game_name" }, new String[] {
						gameModel.getId(), gameModel.getName() });
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			backAnimActivity();
			break;
		case R.id.query_btn:
			if (!query_edit.getText().toString().equals("")) {
				query();
			}
			break;
		// Reloads only the keyword tags, not the search results.
		case R.id.refresh_btn:
			showLoadingDialog(this, "正在刷新...");
			getList();
			break;
		// Retries the search with the current `keywords` and `page` after a failure.
		case R.id.loading_fail_layout:
			loadingLay.setVisibility(View.VISIBLE);
			loadingFailLay.setVisibility(View.GONE);
			getListViewList();
			break;
		default:
			break;
		}
	}

	private void getList() {
		if (NetUtil.getAPNType(getApplicationContext()) != -1) {
			String path = AnalysisJsonUtil.httpUrl+"hot-keywords";
			stringRequest = new StringRequest(path, list_l, el);
			mQueue.add(stringRequest);
		} else {
			if (dlg != null) {
				dlg.dismiss();
			}
			ShowToast("请检查网络!");
		}
	}

	/**
	 * Expects a JSON array of strings and rebuilds one tag view per string, all sharing one
	 * `LayoutParams`. If parsing fails partway, the tags added before the failure stay shown.
	 */
	Response.Listener<String> list_l = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			mQueue.cancelAll(stringRequest);
			if (dlg != null) {
				dlg.dismiss();
			}
			try {
				JSONArray arr = new JSONArray(response);

				query_tags_layout.removeAllViews();

				LayoutParams lp = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(20, 10, 20, 10);
				for (int i = 0; i < arr.length(); i++) {
					final String name = arr.getString(i);
					TextView tv = new TextView(getApplicationContext());
					tv.setGravity(Gravity.CENTER);
					tv.setPadding(30, 20, 30, 20);
					tv.setLayoutParams(lp);
					tv.setText(name);
					tv.setTextColor(getResources().getColor(R.color.task_ok));
					tv.setTextSize(13);
					tv.setBackgroundResource(R.drawable.hui_bai_yuanjiao_2dp_sty);
					// Each tag captures its own name, puts it in the edit box and runs the same
					// search path as the query button.
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							query_edit.setText(name);
							query();
						}
					});
					query_tags_layout.addView(tv);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void getListViewList() {
		if (NetUtil.getAPNType(getApplicationContext()) != -1) {
			// `keywords` was encoded in `query()`, so it goes into the URL as is.
			String path = AnalysisJsonUtil.httpUrl + "search?keywords="
					+ keywords + "&page=" + page;
			stringRequest = new StringRequest(path, listView_list_l, el);
			mQueue.add(stringRequest);
		} else {
			if (dlg != null) {
				dlg.dismiss();
			}
			ShowToast("请检查网络!");
		}
	}

	/**
	 * A null list from the parser counts as failure and shows the retry layout. A batch of fewer
	 * than 10 items is taken as the last page and turns load-more off; for example, 7 results
	 * disables it and 10 keeps it on. On page 1 the old results are cleared and the refresh
	 * spinner stops. Later pages append and close the load-more footer. The adapter is created on
	 * the first successful response only.
	 */
	Response.Listener<String> listView_list_l = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			mQueue.cancelAll(stringRequest);
			if (dlg != null) {
				dlg.dismiss();
			}
			List<GameModel> list = AnalysisJsonUtil.analysisGameList(response);
			if (list != null) {
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.GONE);
				if (list.size() < 10) {
					listView.setPullLoadEnable(false);
				} else {
					listView.setPullLoadEnable(true);
				}
				if (page == 1) {
					layout.setRefreshing(false);
					gamesListView.clear();
				} else {
					listView.stopLoadMore();
				}
				for (GameModel gameModel : list) {
					gamesListView.add(gameModel);
				}

				if (adapter == null) {
					adapter = new GameAdapter(getApplicationContext(),
							gamesListView, false);
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			} else {
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Shared by the keyword and search requests. It stops both progress indicators and shows the
	 * retry layout only when nothing is listed yet. If loading page 3 fails, `page` drops back to
	 * 2, so the next load-more asks for 3 again.
	 */
	Response.ErrorListener el = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e("TAG", error.getMessage(), error);
			if (dlg != null) {
				dlg.dismiss();
			}
			layout.setRefreshing(false);
			listView.stopLoadMore();
			if (gamesListView.isEmpty()) {
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.VISIBLE);
			}
			if (page > 1) {
				page--;
			}
		}
	};

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Without a connection the footer is closed right away and `page` is left unchanged.
		if (NetUtil.getAPNType(getApplicationContext()) != -1) {
			page++;
			getListViewList();
		} else {
			listView.stopLoadMore();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back first closes the results panel if it is showing, and only leaves the screen when it
		// is hidden. Back is always consumed; other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (div2.getVisibility() == View.VISIBLE) {
				closeDiv2();
			} else {
				backAnimActivity();
			}
			flag = true;
		}
		return flag;
	}

	/**
	 * If encoding fails, `keywords` keeps its previous value. The panel opens only when hidden,
	 * and the search always restarts at page 1.
	 */
	private void query() {
		try {
			keywords = java.net.URLEncoder.encode(query_edit.getText()
					.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (div2.getVisibility() == View.GONE) {
			openDiv2();
		}
		page = 1;
		getListViewList();
	}

	private void openDiv2() {
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_left_in);
		div2.setVisibility(View.VISIBLE);
		div2.startAnimation(animation);
	}

	private void closeDiv2() {
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_right_out);
		div2.setVisibility(View.GONE);
		div2.startAnimation(animation);
	}

}
