/*
 * Shows a ranked list of games, ordered by all-time hits, one page at a time in an XListView
 * wrapped in a pull-to-refresh layout. onCreateView builds a Volley queue and the view, then asks
 * for the page currently held in page. onLoadMore and the refresh listener change that shared page
 * field before calling getListViewList, whose result arrives in listListener or errorListener.
 * Page 1 replaces gamesListView while later pages append to it, and one adapter is built on the
 * first success and only notified after that. Tapping a row opens the game's detail screen with
 * its id and name.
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

/**
 * 
 * @Description 排行榜
 */
public class SortFragment extends FragmentBase implements XListView.IXListViewListener{

	/**
	 * Outer pull-to-refresh layout; its gesture is the only one that reloads page 1, since the
	 * list view's own pull-refresh is turned off in initLayout.
	 */
	private PullRefreshLayout layout = null;
	private XListView listView = null;
	private GameAdapter adapter;
	
	public static int h=0;
	private int width = 0;
	/**
	 * 1-based page number sent with each request; the response listeners read it to decide between
	 * replacing and appending.
	 */
	private int page=1;

	private LinearLayout loadingLay, loadingFailLay;
    private ImageView loadingImage;

	private LinearLayout nodata;
    /**
     * Backing list the adapter shows and that item taps index into; it is kept across pages.
     */
    private List<GameModel> gamesListView;
    /**
     * Most recent request, kept so a refresh can cancel a load-more still in flight.
     */
    private StringRequest stringRequest;
    private RequestQueue mQueue;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_jx, null);
		// A fresh queue per created view, matched by the stop in onDestroyView.
		mQueue = Volley.newRequestQueue(getActivity());
		width = GbbHelpClass.getWidth(getActivity());
        
        gamesListView = new ArrayList<GameModel>();
        // a new list view gets a new adapter for the new list
        adapter = null;
        
        init(view);
        
        // The first request uses page as it stands, which is 1 on a new fragment.
        getListViewList();
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stopping the queue ends its dispatching once the views the listeners touch are gone.
		mQueue.stop();
	}

	@Override
	public void initLayout(View view) {
		
		listView = (XListView) view.findViewById(R.id.list);
		// Only the load-more footer is used on the list itself; refreshing comes from the outer
		// layout.
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(this);
		// Image loading pauses while the list is scrolled or flung.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		
		layout = (PullRefreshLayout) view.findViewById(R.id.refreshLayout);
		layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);

        loadingImage = (ImageView) view.findViewById(R.id.loading_image);
        // Spinner animation for the loading layout, set to a linear interpolator so it turns at an
        // even speed.
        Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.tip);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        if (operatingAnim != null) {
        	loadingImage.startAnimation(operatingAnim);
        }
        
        loadingLay = (LinearLayout) view.findViewById(R.id.loading_layout);
        loadingFailLay = (LinearLayout) view.findViewById(R.id.loading_fail_layout);
        // Tapping the failure layout loads again.
        loadingFailLay.setOnClickListener(this);

        // Starts in the loading state; the response or error listener replaces it.
        loadingLay.setVisibility(View.VISIBLE);
        loadingFailLay.setVisibility(View.GONE);
	}

	@Override
	public void initListener(View view) {
		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A result of -1 is handled as no network: the spinner is stopped and nothing is
				// sent.
				if (NetUtil.getAPNType(getActivity()) != -1) {
					// A load-more still in flight is dropped, or its page would be taken for page 1.
					if (stringRequest != null)
						stringRequest.cancel();
					listView.stopLoadMore();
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
				// Positions from the list view run one ahead of gamesListView indexes, so position
				// 1 is the first game.
				GameModel gameModel = gamesListView.get(position-1);
				
				startAnimActivity(GameInfoActicity.class, new String[]{"game_id", "game_name"}, new String[]{gameModel.getId(), gameModel.getName()});
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Retry shows the spinner again and asks for the same page.
		case R.id.loading_fail_layout:
			loadingLay.setVisibility(View.VISIBLE);
			loadingFailLay.setVisibility(View.GONE);
			getListViewList();
			break;
		default:
			break;
		}
	}

	/**
	 * Left empty because the list view's own pull-refresh is disabled.
	 */
	@Override
	public void onRefresh() {
	}
	
	@Override
	public void onLoadMore() {
		if (NetUtil.getAPNType(getActivity()) != -1) {
			// The page number goes up before the request is sent; a failed request steps it back.
			// With no network the footer is stopped and the number stays the same.
			page ++;
			getListViewList();
		} else {
			listView.stopLoadMore();
		}
	}
	
	private void getListViewList(){
		if (NetUtil.getAPNType(getActivity()) != -1) {
			// The page number closes the query; page 3 ends it with page=3.
			String path = AnalysisJsonUtil.httpUrl+"all2?order=hits_all-desc&page="+page;
			stringRequest = new StringRequest(path, listListener, errorListener);
			mQueue.add(stringRequest);
		} else {
			// Offline, any open dialog is closed and a toast asks the user to check the network.
			if (dlg != null) dlg.dismiss();
			ShowToast("请检查网络!");
		}
	}
	
	Response.Listener<String> listListener =new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			mQueue.cancelAll(stringRequest);
			if (dlg != null) dlg.dismiss();
			
			// A null list is handled as a parse failure in the else branch below.
			List<GameModel> list = AnalysisJsonUtil.analysisGameList(response);
			if (list!=null) {
				
				loadingLay.setVisibility(View.GONE);
		        loadingFailLay.setVisibility(View.GONE);
				
				layout.setRefreshing(false);
				
				// A page of fewer than 10 items is taken as the last one: 7 items turns the footer
				// off, 10 keeps it on.
				if (list.size()<10) {
					listView.setPullLoadEnable(false);
				}else{
					listView.setPullLoadEnable(true);
				}
				
				// Page 1 replaces the whole list; a later page stops the footer and is appended.
				if (page==1) {
					gamesListView.clear();
				}else{
					listView.stopLoadMore();
				}
				
				for (GameModel gameModel : list) {
					gamesListView.add(gameModel);
				}
				
				// The adapter wraps gamesListView itself, so after the first success a notify is
				// enough.
				if (adapter == null) {
					adapter = new GameAdapter(getActivity(), gamesListView,true);
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			} else {
				// A parse failure shows the retry layout even when earlier pages are still listed.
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
			if (dlg != null) dlg.dismiss();
			layout.setRefreshing(false);
			listView.stopLoadMore();
			if (page > 1) page--;
			if (gamesListView.isEmpty()) {
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.VISIBLE);
			}
		}
	};
}
