/*
 * Shows a paged list of special topics in an XListView, inside a pull-to-refresh layout. The
 * shared page field drives getListViewList: the refresh gesture sets it to 1, load-more raises it,
 * and a failed request lowers it again. Results come back through listListener, which replaces
 * specialModels on page 1 and appends on later pages, or through errorListener. The adapter is
 * made once on the first good response and notified after that. Tapping a topic starts
 * SpecialInfoListActivity with the whole SpecialModel in its extras, then runs a transition looked
 * up by reflection.
 */
package com.eldera.gamebox.fragment;

import android.app.Activity;
import android.content.Intent;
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
import com.eldera.gamebox.adapter.SpecialAdapter;
import com.eldera.gamebox.help.ActivityAnimator;
import com.eldera.gamebox.help.AnalysisJsonUtil;
import com.eldera.gamebox.help.FragmentBase;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.help.NetUtil;
import com.eldera.gamebox.model.SpecialModel;
import com.eldera.gamebox.ui.R;
import com.eldera.gamebox.ui.SpecialInfoListActivity;
import com.eldera.gamebox.view.XListView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @Description 专题
 */
public class SpecialFragment extends FragmentBase implements XListView.IXListViewListener{

	/**
	 * Outer refresh layout; the list view's own pull-refresh is switched off, so this gesture is
	 * the way back to page 1.
	 */
	private PullRefreshLayout layout = null;
	private XListView listView = null;
	private SpecialAdapter adapter;
	
	public static int h=0;
	private int width = 0;
	/**
	 * 1-based page, read by listListener to choose between replacing and appending.
	 */
	private int page=1;

	private LinearLayout loadingLay, loadingFailLay;
    private ImageView loadingImage;

	private LinearLayout nodata;
    /**
     * Backing list for the adapter and for item taps; it grows by one page per good load-more.
     */
    private List<SpecialModel> specialModels;
    /**
     * Last request sent, so a refresh can cancel it before asking for page 1.
     */
    private StringRequest stringRequest;
    private RequestQueue mQueue;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_jx, null);
		// One queue per created view, stopped again in onDestroyView.
		mQueue = Volley.newRequestQueue(getActivity());
		width = GbbHelpClass.getWidth(getActivity());
		specialModels = new ArrayList<SpecialModel>();
		// a new list view gets a new adapter for the new list
		adapter = null;
        
        init(view);
        
        // First request, for the page currently held in page.
        getListViewList();
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// No further dispatching after the view is torn down.
		mQueue.stop();
	}

	@Override
	public void initLayout(View view) {
		
		listView = (XListView) view.findViewById(R.id.list);
		// Footer load-more is on and list pull-refresh is off; refresh belongs to the outer
		// layout.
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(this);
		// Image loads pause during scroll and fling, so fast scrolling does not start many
		// downloads.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		
		layout = (PullRefreshLayout) view.findViewById(R.id.refreshLayout);
		layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);

        loadingImage = (ImageView) view.findViewById(R.id.loading_image);
        // The loading spinner turns at a steady speed through the linear interpolator.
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

        // Initial state is the spinner until a response or error arrives.
        loadingLay.setVisibility(View.VISIBLE);
        loadingFailLay.setVisibility(View.GONE);
	}

	@Override
	public void initListener(View view) {
		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// -1 is handled as having no network; the refresh indicator is then just stopped.
				if (NetUtil.getAPNType(getActivity()) != -1) {
					// A refresh reloads page 1, which replaces the list. A load-more still in flight
					// is dropped, or its page would be taken for page 1.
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
				Intent in = new Intent(getActivity(), SpecialInfoListActivity.class);
				Bundle bundle = new Bundle();
				// The position is one ahead of the index in specialModels.
				bundle.putSerializable("SPECIAL", specialModels.get(position-1));
				in.putExtras(bundle);
				startActivity(in);
				// The transition is looked up by name at run time; any exception is only printed,
				// and the activity has already been started.
				ActivityAnimator activityAnim = new ActivityAnimator();
				try {
					Method method = activityAnim.getClass().getMethod("stackAnimation", Activity.class);
					method.invoke(activityAnim, getActivity());
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Retry hides the failure layout, shows the spinner and asks for the same page.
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
	 * Left empty because the list view's pull-refresh is disabled in initLayout.
	 */
	@Override
	public void onRefresh() {
	}
	
	@Override
	public void onLoadMore() {
		if (NetUtil.getAPNType(getActivity()) != -1) {
			// The page is incremented before the request; a failed request steps it back. Offline,
			// the footer is stopped and the page is left as it was.
			page ++;
			getListViewList();
		} else {
			listView.stopLoadMore();
		}
	}
	
	private void getListViewList(){
		if (NetUtil.getAPNType(getActivity()) != -1) {
			// The page number is appended to the path; page 2 ends the query with page=2.
			String path = "http://www.gamesite.example/az/api/specials?page="+page;
			stringRequest = new StringRequest(path, listListener, errorListener);
			mQueue.add(stringRequest);
		} else {
			// Offline, an open dialog is closed and a toast asks the user to check the network.
			if (dlg != null) dlg.dismiss();
			ShowToast("请检查网络!");
		}
	}
	
	Response.Listener<String> listListener =new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			mQueue.cancelAll(stringRequest);
			if (dlg != null) dlg.dismiss();
			
			// A null result is handled as a parse failure in the else branch.
			List<SpecialModel> list = AnalysisJsonUtil.analysisSpecialList(response);
			if (list!=null) {
				
				loadingLay.setVisibility(View.GONE);
		        loadingFailLay.setVisibility(View.GONE);
				
				layout.setRefreshing(false);
				
				// Fewer than 10 topics marks the last page: 4 turns the footer off, 10 leaves it
				// on.
				if (list.size()<10) {
					listView.setPullLoadEnable(false);
				}else{
					listView.setPullLoadEnable(true);
				}
				
				// On page 1 old topics are dropped; on a later page the footer is stopped and
				// topics are appended.
				if (page==1) {
					specialModels.clear();
				}else{
					listView.stopLoadMore();
				}
				
				for (SpecialModel specialModel : list) {
					specialModels.add(specialModel);
				}
				
				// The adapter is given specialModels itself, so later pages only need a notify.
				if (adapter == null) {
					adapter = new SpecialAdapter(getActivity(), specialModels);
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			} else {
				// The failure layout appears even if topics from earlier pages are still listed.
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
			// The page never drops below 1, so a failed first load retries page 1.
			if (page > 1) page--;
			if (specialModels.isEmpty()) {
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.VISIBLE);
			}
		}
	};
}
