/*
 * Shows a grid of game categories fetched over HTTP with Volley, with a pull-to-refresh gesture
 * and a loading/failure placeholder. onCreateView builds a fresh request queue and list, then
 * requests the data at once. The success listener refills typeModels in place and either notifies
 * the existing adapter or creates one around that same list. The error listener shows the failure
 * panel only when nothing has been loaded yet. Tapping the failure panel retries, and a refresh
 * pull re-runs the same request.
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
import android.widget.GridView;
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
import com.eldera.gamebox.ui.R;

import java.util.ArrayList;
import java.util.List;

public class TypeListFragment extends FragmentBase {
	private PullRefreshLayout layout = null;
	private GridView gridView = null;
	private TypeAdapter adapter;
	private LinearLayout loadingLay, loadingFailLay;
	private ImageView loadingImage;
	private LinearLayout nodata;
	private StringRequest stringRequest;
	private RequestQueue mQueue;
	private List<TypeModel> typeModels;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The queue is made per view and stopped in onDestroyView, so every new view gets its own
		// queue.
		mQueue = Volley.newRequestQueue(getActivity());
		typeModels = new ArrayList<TypeModel>();
		// a new grid gets a new adapter for the new list
		adapter = null;
		View view = inflater.inflate(R.layout.fragment_type_index, null);
		init(view);
		getTypeList();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the dispatchers of this view's queue once its widgets are gone.
		mQueue.stop();
	}

	@Override
	public void initLayout(View view) {
		gridView = (GridView) view.findViewById(R.id.list);
		gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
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
		loadingFailLay = (LinearLayout) view
				.findViewById(R.id.loading_fail_layout);
		loadingFailLay.setOnClickListener(this);
		loadingLay.setVisibility(View.VISIBLE);
		loadingFailLay.setVisibility(View.GONE);
	}

	@Override
	public void initListener(View view) {
		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A result of -1 from NetUtil.getAPNType is taken as no connection, so the refresh
				// spinner is stopped without sending a request.
				if (NetUtil.getAPNType(getActivity()) != -1) {
					getTypeList();
				} else {
					layout.setRefreshing(false);
				}
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_fail_layout:
			loadingLay.setVisibility(View.VISIBLE);
			loadingFailLay.setVisibility(View.GONE);
			if (NetUtil.getAPNType(getActivity()) != -1) {
				getTypeList();
			} else {
				// When offline, the spinner stays visible for 1000 ms before the failure panel
				// returns, so the tap still shows some response.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						loadingLay.setVisibility(View.GONE);
						loadingFailLay.setVisibility(View.VISIBLE);
					}
				}, 1000);
			}
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private void getTypeList() {
		if (NetUtil.getAPNType(getActivity()) != -1) {
			String path = "http://www.sample-host.example/az/api/categories";
			stringRequest = new StringRequest(path, type_list_l, el);
			mQueue.add(stringRequest);
		} else {
			// dlg is inherited from FragmentBase and may be null when no loading dialog was
			// opened.
			if (dlg != null) {
				dlg.dismiss();
			}
			ShowToast("请检查网络!");
		}
	}

	/**
	 * Runs on a successful response; any non-null parse result, even an empty list, hides both
	 * placeholders.
	 */
	Response.Listener<String> type_list_l = new Response.Listener<String>() {
		@Override
		public void onResponse(String str) {
			mQueue.cancelAll(stringRequest);
			// The list is cleared before parsing, so if the parse returns null the shared list
			// stays empty and the grid shows nothing behind the failure panel.
			typeModels.clear();
			// Only entries whose parent_id equals the second argument are kept, so this screen
			// lists one level of the category tree.
			List<TypeModel> model_list = AnalysisJsonUtil.analysisTypeList(str,
					"");
			layout.setRefreshing(false);
			if (model_list != null) {
				for (TypeModel typeModel : model_list) {
					typeModels.add(typeModel);
				}
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.GONE);
				// The adapter holds typeModels itself, so notifying is enough after the in-place
				// refill; a fresh view starts with adapter null and gets a new one.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} else {
					adapter = new TypeAdapter(getActivity(),
							typeModels);
					gridView.setAdapter(adapter);
				}
			} else {
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.VISIBLE);
			}
		}
	};
	// 错误监听器
	Response.ErrorListener el = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e("TAG", error.getMessage(), error);
			if (dlg != null) {
				dlg.dismiss();
			}
			layout.setRefreshing(false);
			// On a failed refresh with data already shown, the old grid stays visible and only the
			// spinner stops.
			if (typeModels.isEmpty()) {
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.VISIBLE);
			}
		}
	};

}
