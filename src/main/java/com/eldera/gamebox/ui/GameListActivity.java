/*
 * Shows a paged list of games fetched from a server path and titled by a string, both taken from
 * the launching intent. onCreate builds a Volley queue and asks for page 1. getListViewList sends
 * one string request for the current page, and the shared responseListener or errorListener then
 * updates the list, the loading, failure and empty panels, and both refresh widgets.
 * Pull-to-refresh resets page to 1, while the list's load-more increments it; page 1 replaces the
 * held games and later pages append to them. Tapping a game opens its detail screen with the
 * game's id and name.
 */
package com.eldera.gamebox.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.help.NetUtil;
import com.eldera.gamebox.model.GameModel;
import com.eldera.gamebox.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class GameListActivity extends BaseActivity implements XListView.IXListViewListener {

	private PullRefreshLayout layout = null;
	private XListView listView = null;
	private int width = 0;
	private List<GameModel> gamesListView;
	private GameAdapter adapter;
	/**
	 * Number of the page to request next; it starts at 1 and is appended to the request path, so
	 * whatever it holds when getListViewList runs decides which page arrives.
	 */
	private int page = 1;
	public static int h = 0;
	private LinearLayout loading_no_data_layout;
	private String titleString = "";
	private String url = "";
	private RequestQueue mQueue;
	/**
	 * The most recent request, kept so a pull-to-refresh can cancel it and the response handler
	 * can remove it from the queue.
	 */
	private StringRequest stringRequest;
	private LinearLayout loadingFailLay;
	private LinearLayout loadingLay;
	private ImageView loadingImage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_game_list);
		titleString = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");
		mQueue = Volley.newRequestQueue(getApplicationContext());
		width = GbbHelpClass.getWidth(getApplicationContext());
		gamesListView = new ArrayList<GameModel>();
		init();
		getListViewList();	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the queue when the screen is destroyed means no further queued requests are
		// dispatched for it.
		mQueue.stop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			backAnimActivity();
			break;
		case R.id.loading_fail_layout:
			// Retry shows the spinner panel again and repeats the request for the page number
			// currently held.
			loadingLay.setVisibility(View.VISIBLE);
			loadingFailLay.setVisibility(View.GONE);
			getListViewList();
			break;
		}
	}

	@Override
	public void initLayout() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(titleString);
		listView = (XListView) this.findViewById(R.id.list);
		// Load-more starts enabled and is turned off by the response handler once a short page
		// arrives; the list's own pull refresh is off because the surrounding PullRefreshLayout
		// handles refreshing.
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(this);
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		layout = (PullRefreshLayout) findViewById(R.id.refreshLayout);
		layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
		loadingImage=(ImageView) findViewById(R.id.loading_image);
		
		Animation  operatingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tip);  
		LinearInterpolator lin = new LinearInterpolator();  
		operatingAnim.setInterpolator(lin);  
		if (operatingAnim != null) {  
			loadingImage.startAnimation(operatingAnim);  
	     }
		
		loadingLay=(LinearLayout) findViewById(R.id.loading_layout);
		loadingFailLay=(LinearLayout) findViewById(R.id.loading_fail_layout);
		loading_no_data_layout=(LinearLayout) findViewById(R.id.loading_no_data_layout);
		loadingFailLay.setOnClickListener(this);
		loadingLay.setVisibility(View.VISIBLE);
		loadingFailLay.setVisibility(View.GONE);
		loading_no_data_layout.setVisibility(View.GONE);
	}

	@Override
	public void initListener() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A network type of -1 is treated as no connection, in which case the refresh
				// spinner is simply stopped and nothing is fetched.
				if (NetUtil.getAPNType(getApplicationContext()) != -1){
					// A load-more still in flight is dropped, or its page would be taken for page 1.
					if (stringRequest != null)
						stringRequest.cancel();
					listView.stopLoadMore();
					page = 1;
					getListViewList();
				} else
					layout.setRefreshing(false);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// List positions are one ahead of gamesListView indexes, so tapping row 1 opens
				// element 0.
				GameModel gameModel = gamesListView.get(position - 1);
				startAnimActivity(GameInfoActicity.class, new String[]{"game_id", "game_name"}, new String[]{gameModel.getId(), gameModel.getName()});
			}
		});
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		if (NetUtil.getAPNType(getApplicationContext()) != -1){
			// The page is advanced before the request is sent; for example, if loading page 3
			// fails, errorListener steps page back to 2.
			page++;
			getListViewList();
		} else
			listView.stopLoadMore();
	}
	/**
	 * 返回解析utl
	 */
	Response.Listener<String> responseListener = new Response.Listener<String>() {  
	    @Override  
	    public void onResponse(String result) {
	    	// Removes the completed request from the queue before the result is handled.
	    	mQueue.cancelAll(stringRequest);
	    	if (dlg != null)
				dlg.dismiss();
	    	// A null result from the parser counts as a failure and shows the retry panel, while
	    	// an empty list is a valid page.
	    	List<GameModel> listModel = AnalysisJsonUtil.analysisGameList(result);
	    	if (listModel != null){
	    		loadingLay.setVisibility(View.GONE);
	    		loadingFailLay.setVisibility(View.GONE); 
	    		layout.setRefreshing(false);
				// A page with fewer than 10 games is taken as the last one: 7 games returned turns
				// load-more off, while exactly 10 keeps it on.
				if (listModel.size() < 10)
					listView.setPullLoadEnable(false);
				else
					listView.setPullLoadEnable(true);
				// Page 1 clears the held games and shows the no-data panel only if nothing came
				// back; any later page just ends the load-more footer.
				if (page == 1){
					gamesListView.clear();
					if(listModel.size()==0)
						loading_no_data_layout.setVisibility(View.VISIBLE);
					else
						loading_no_data_layout.setVisibility(View.GONE);						
				} else
					listView.stopLoadMore();
				for (GameModel gameModel : listModel) {
					gamesListView.add(gameModel);
				}
				// The adapter is built on the first successful response around gamesListView
				// itself, so later pages only need a change notification.
				if (adapter == null){
					adapter = new GameAdapter(getApplicationContext(), gamesListView,false);
					listView.setAdapter(adapter);
				} else
					adapter.notifyDataSetChanged();
			}else{
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.VISIBLE);
			}
	    }  
	};
	
	/**
	 * 请求异常
	 */
	Response.ErrorListener errorListener = new Response.ErrorListener() {  
	    @Override  
	    public void onErrorResponse(VolleyError error) {  
	        Log.e("TAG", error.getMessage(), error);
			if (dlg != null)
				dlg.dismiss();
			layout.setRefreshing(false);
			listView.stopLoadMore();
			// The failure panel appears only when nothing is listed yet; if games are already
			// shown, a failed refresh or load-more leaves them visible.
			if (gamesListView.isEmpty()){
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.VISIBLE);
			}
			// a failed load-more asks for the same page again next time
			if (page > 1)
				page--;
	    }  
	};
	/**
	 * listView数据
	 */
	private void getListViewList() {
		if (NetUtil.getAPNType(getApplicationContext()) != -1) {
			String path = "";
			if (!url.equals(""))
				path = AnalysisJsonUtil.httpUrl + url + page;
			stringRequest = new StringRequest(path,  
					responseListener, errorListener);
			mQueue.add(stringRequest);  
		} else {
			if (dlg != null)
				dlg.dismiss();
			// With no connection no request is made and only a toast is shown, so the panels stay
			// as they were.
			ShowToast("请检查网络!");
		}
	}
}
