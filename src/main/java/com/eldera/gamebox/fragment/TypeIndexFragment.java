/*
 * Shows the game categories as a grid under a header that holds three tabs and two list buttons.
 * getTypeList fetches the whole category set once; typeListListener keeps the raw JSON in
 * allTypeJsonString and refreshGridView parses it with the current parent_id into typeModels. A
 * tab tap only changes parent_id and parses the stored text again, with no new request. The header
 * is attached and the adapter built on the first good parse, after which a notify is enough. A
 * category tap, or either header button, opens GameListActivity with a title and a request
 * fragment that ends in page=.
 */
package com.eldera.gamebox.fragment;

import android.os.Bundle;
import android.os.Handler;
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
import com.eldera.gamebox.adapter.TypeAdapter;
import com.eldera.gamebox.help.AnalysisJsonUtil;
import com.eldera.gamebox.help.FragmentBase;
import com.eldera.gamebox.help.NetUtil;
import com.eldera.gamebox.model.TypeModel;
import com.eldera.gamebox.ui.GameListActivity;
import com.eldera.gamebox.ui.R;
import com.eldera.gamebox.view.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @Description 游戏列表分类
 */
public class TypeIndexFragment extends FragmentBase {

	private PullRefreshLayout layout = null;
	private GridViewWithHeaderAndFooter gridView = null;
	/**
	 * Header with the tabs and buttons; it is inflated in initLayout but added to the grid only
	 * when the adapter is first built.
	 */
	private View topView;
		
	private TypeAdapter adapter;
	/**
	 * Last category response; tab taps parse it again instead of asking the server.
	 */
	private String allTypeJsonString ="";
	/**
	 * Filter passed to the parser; it starts at the same value tab1 sets.
	 */
	private String parent_id = "17";
	
	private LinearLayout loadingLay, loadingFailLay;
    private ImageView loadingImage;

	private LinearLayout nodata, tab_layout;
    private List<TypeModel> typeModels;
    private StringRequest stringRequest;
    private RequestQueue mQueue;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_type_index, null);
		// One queue per created view, stopped again in onDestroyView.
		mQueue = Volley.newRequestQueue(getActivity());
		typeModels = new ArrayList<TypeModel>();
		// a new grid gets a new adapter, and the header, for the new list
		adapter = null;
		
        init(view);
        
        getTypeList();
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mQueue.stop();
	}

	@Override
	public void initLayout(View view) {

        topView = LayoutInflater.from(getActivity()).inflate(R.layout.view_type_top_layou, null);
        tab_layout = (LinearLayout) topView.findViewById(R.id.tab_layout);
        // The tab1 background is preselected to match the starting parent_id.
        tab_layout.setBackgroundResource(R.drawable.type_tab_bg_image1);
		gridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.list);
		// Image loads pause during scroll and fling.
		gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		
		layout = (PullRefreshLayout) view.findViewById(R.id.refreshLayout);
		layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);

        loadingImage = (ImageView) view.findViewById(R.id.loading_image);
        // Spinner animation for the loading layout, at an even speed through the linear
        // interpolator.
        Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.tip);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        if (operatingAnim != null) {
        	loadingImage.startAnimation(operatingAnim);
        }
        
        loadingLay = (LinearLayout) view.findViewById(R.id.loading_layout);
        loadingFailLay = (LinearLayout) view.findViewById(R.id.loading_fail_layout);
        loadingFailLay.setOnClickListener(this);

        loadingLay.setVisibility(View.VISIBLE);
        loadingFailLay.setVisibility(View.GONE);
	}

	@Override
	public void initListener(View view) {
		// The tab and button listeners sit on the header, so they work once it is added to the
		// grid.
		topView.findViewById(R.id.tab1).setOnClickListener(this);
		topView.findViewById(R.id.tab2).setOnClickListener(this);
		topView.findViewById(R.id.tab3).setOnClickListener(this);
		topView.findViewById(R.id.all_game_btn).setOnClickListener(this);
		topView.findViewById(R.id.new_game_btn).setOnClickListener(this);
		
		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (NetUtil.getAPNType(getActivity()) != -1) {
					// Refresh fetches the whole set again; parent_id is kept, so the current tab
					// is parsed again.
					getTypeList();
				} else {
					layout.setRefreshing(false);
				}
			}
		});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Grid positions run two ahead of typeModels indexes here, so position 2 is the
				// first category.
				TypeModel typeModel = typeModels.get(position-2);
				// The url is left ending in page=; a category with id 5 gives
				// all2?category_id=5&page=.
				startAnimActivity(GameListActivity.class, new String[]{"title", "url"}, new String[]{typeModel.getName(), "all2?category_id="+typeModel.getId()+"&page="});	
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_fail_layout:
			loadingLay.setVisibility(View.VISIBLE);
	        loadingFailLay.setVisibility(View.GONE);
			// Offline, the spinner shows for 1000 ms before the failure layout comes back.
			if (NetUtil.getAPNType(getActivity()) != -1) {
				getTypeList();
			}else{
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loadingLay.setVisibility(View.GONE);
				        loadingFailLay.setVisibility(View.VISIBLE);
					}
				}, 1000);
			}
			break;
		case R.id.all_game_btn:
			startAnimActivity(GameListActivity.class, new String[]{"title", "url"}, new String[]{"全部游戏", "all2?page="});
			break;
		case R.id.new_game_btn:
			// This list uses the same all-time hits order as the ranking list.
			startAnimActivity(GameListActivity.class, new String[]{"title", "url"}, new String[]{"热门游戏", "all2?order=hits_all-desc&page="});
			break;
		case R.id.tab1:
			tab_layout.setBackgroundResource(R.drawable.type_tab_bg_image1);
			parent_id ="17";
			// Cleared first because refreshGridView only appends.
			typeModels.clear();
			refreshGridView();
			break;
		case R.id.tab2:
			tab_layout.setBackgroundResource(R.drawable.type_tab_bg_image2);
			parent_id ="24";
			typeModels.clear();
			refreshGridView();
			break;
		case R.id.tab3:
			tab_layout.setBackgroundResource(R.drawable.type_tab_bg_image3);
			parent_id ="23";
			typeModels.clear();
			refreshGridView();
			break;
		}
	}

	private void getTypeList() {
		if (NetUtil.getAPNType(getActivity()) != -1) {
			// The whole category set comes in one request; there is no paging here.
			String path = "http://www.gamesite.example/az/api/categories";
			stringRequest = new StringRequest(path, typeListListener, errorListener);
			mQueue.add(stringRequest);
		} else {
			if (dlg != null) dlg.dismiss();
			ShowToast("请检查网络!");
		}
	}
	
	Response.Listener<String> typeListListener =new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			mQueue.cancelAll(stringRequest);
			// Cleared before the new parse, since refreshGridView appends to typeModels.
			typeModels.clear();
			allTypeJsonString = response;
			refreshGridView();
		}
	};
	
	/**
	 * Parses the stored JSON for parent_id, stops the refresh indicator and appends the result; a
	 * null result shows the failure layout instead.
	 */
	private void refreshGridView(){
		List<TypeModel> list = AnalysisJsonUtil.analysisTypeList(allTypeJsonString, parent_id);
		layout.setRefreshing(false);
		if (list!=null) {
			for (TypeModel typeModel : list) {
				typeModels.add(typeModel);
			}
			loadingLay.setVisibility(View.GONE);
	        loadingFailLay.setVisibility(View.GONE);
			// The header is added only once, in the same step that builds the adapter over
			// typeModels.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}else{
				gridView.addHeaderView(topView);
				adapter = new TypeAdapter(getActivity(), typeModels);
				gridView.setAdapter(adapter);
			}
		}else{
			loadingLay.setVisibility(View.GONE);
	        loadingFailLay.setVisibility(View.VISIBLE);
		}
	}
	
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e("TAG", error.getMessage(), error);
			if (dlg != null) dlg.dismiss();
			layout.setRefreshing(false);
			// The failure layout is shown only when no categories are listed; otherwise the grid
			// keeps what it has.
			if (typeModels.isEmpty()) {
				loadingLay.setVisibility(View.GONE);
		        loadingFailLay.setVisibility(View.VISIBLE);
			}
		}
	};
}
