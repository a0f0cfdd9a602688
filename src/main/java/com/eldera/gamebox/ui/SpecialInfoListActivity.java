/*
 * Shows one special topic, passed in the intent as a SpecialModel under "SPECIAL". A header view
 * holds the topic's cover, name, game count and HTML description, and a list of the topic's games
 * fetched with Volley sits below it. getListViewList queues the request, gameListListener parses
 * the reply into gamesListView for the GameAdapter, and errorListener handles failures. The
 * loading and failure layouts switch visibility around each request, and a pull to refresh or a
 * tap on the failure layout sends the request again. Tapping a game opens the game detail screen
 * with that game's id and name.
 */
package com.eldera.gamebox.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.eldera.gamebox.help.BaseActivity;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.help.NetUtil;
import com.eldera.gamebox.help.Options;
import com.eldera.gamebox.model.GameModel;
import com.eldera.gamebox.model.SpecialModel;

import java.util.ArrayList;
import java.util.List;

public class SpecialInfoListActivity extends BaseActivity {
	private RequestQueue mQueue;
	private ListView listView;
	private View topView;
	private SpecialModel specialModel;
	/**
	 * loadingLay shows while the first request runs; after a failure loadingFailLay replaces it
	 * and works as a retry button.
	 */
	private LinearLayout loadingLay,nodata,loadingFailLay;
	private ImageView loadingImage;
    private PullRefreshLayout layout = null;
    /**
     * Backing list shared with the GameAdapter; changes to it reach the screen through
     * notifyDataSetChanged.
     */
    private List<GameModel> gamesListView;	
	
	/**
	 * Stays at 1 in this class, so each successful response clears the list before adding the new
	 * games.
	 */
	private int page = 1;
	protected ImageLoader imageLoader = null;	
	private DisplayImageOptions options = null;       
	private GameAdapter adapter;
	private StringRequest stringRequest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_special_info_list);
	    // The queue lives as long as the activity and is stopped in onDestroy.
	    mQueue = Volley.newRequestQueue(getApplicationContext());  	
		gamesListView = new ArrayList<GameModel>();
		// initLayout reads specialModel, imageLoader and options, so they are assigned before
		// init() runs.
		specialModel = (SpecialModel) getIntent().getSerializableExtra("SPECIAL");
		imageLoader = ImageLoader.getInstance();
		options = Options.getListOptions2();
		init();
		// The first fetch starts at once, while the loading layout set up in initLayout is
		// showing.
		getListViewList();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue's dispatchers, so queued requests are not processed after the activity
		// is gone.
		mQueue.stop();
	}

	@Override
	public void initLayout() {
		// The header is inflated without a parent; it is attached to the list only on the first
		// successful response.
		topView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_special_info_top_layout, null);	
		((TextView)findViewById(R.id.title)).setText("专题详情");
        listView = (ListView) findViewById(R.id.list);
        // Image loading pauses while the list scrolls or flings.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true)); 
        
        layout = (PullRefreshLayout) this.findViewById(R.id.refreshLayout);
		layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);		
		loadingImage = (ImageView)this.findViewById(R.id.loading_image);
		Animation operatingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		if (operatingAnim != null) {
			loadingImage.startAnimation(operatingAnim);
		}
		loadingLay = (LinearLayout)this.findViewById(R.id.loading_layout);
		loadingFailLay = (LinearLayout)this.findViewById(R.id.loading_fail_layout);
		loadingFailLay.setOnClickListener(this);
		
		loadingLay.setVisibility(View.VISIBLE);
		loadingFailLay.setVisibility(View.GONE);	
		
		// Banner height is two fifths of the width that GbbHelpClass.getWidth returns, multiplied
		// before dividing, so a width of 1080 gives 432.
		int w = GbbHelpClass.getWidth(getApplicationContext())*2/5;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,w);
		ImageView image = (ImageView)topView.findViewById(R.id.image);
		image.setLayoutParams(layoutParams);
		TextView name = (TextView)topView.findViewById(R.id.name);
		TextView num = (TextView)topView.findViewById(R.id.num_text);
		WebView content = (WebView)topView.findViewById(R.id.content);
		name.setText(specialModel.getName());
		// The count comes from the model's app_total, not from the number of games loaded.
		num.setText("共"+specialModel.getApp_total()+"款游戏");
		
		// The description is wrapped in a font tag that sets its colour and size before it goes to
		// the WebView.
		loadUrl("<font color=\"#333333\" size=\"2.0\">"+specialModel.getContent()+"</font>", content);
		imageLoader.displayImage(specialModel.getCover(), image, options);
		
		
	}
	public void loadUrl(String html,WebView webView) { 
		// Loaded as HTML rather than as a data: URL, where the '#' of a colour would start a fragment.
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		webView.reload();
	}
	
	/**
	 * 初始化返回按钮、下拉刷新和列表点击的监听
	 */
	@Override
	public void initListener() {
		findViewById(R.id.back_btn).setOnClickListener(this);
        //下拉刷新事件
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 加载网络数据
	           	if(NetUtil.getAPNType(getApplicationContext())!=-1){
	        	   getListViewList();
	        	}else{
	        		layout.setRefreshing(false);
	        	} 
            }
        });  
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 位置0是头部视图
				if(position < 1){
					return;
				}
				startAnimActivity(GameInfoActicity.class,new String[]{"game_id","game_name"}, new String[]{gamesListView.get(position-1).getId(),gamesListView.get(position-1).getName()});
			}
        	
        });
	}

	/**
	 * 请求专题的游戏列表
	 */   
	private void getListViewList(){
     // Without a connection nothing is queued, the layouts stay as they are, and only a toast is
     // shown.
     if(NetUtil.getAPNType(getApplicationContext())!=-1){
    	 String path = "http://www.gamebox.example/az/api/special?id=" + specialModel.getId();
    	     stringRequest = new StringRequest(path,gameListListener,errorListener); 
           // 将请求添加到消息队列中
    	     mQueue.add(stringRequest);    
             
         }else{
       	    if(dlg != null){
       		    dlg.dismiss();
       	    }
       	    ShowToast("请检查网络!");
         } 

	  }
	
	/**
	 * 回调方法,获取到所返回的json数据
	 */
	Response.Listener<String> gameListListener = new Response.Listener<String>() {   
		
	        @Override   
	        public void onResponse(String jsonStr) {   
	        	mQueue.cancelAll(stringRequest);				
				if(dlg != null){
					dlg.dismiss();
				}
                // A null list from the parser is treated as a failure, even when games from an
                // earlier load are on screen; an empty list counts as success.
                List<GameModel> list = AnalysisJsonUtil.analysisSpecialGameList(jsonStr);
	            if(list != null){
                    loadingLay.setVisibility(View.GONE);
					loadingFailLay.setVisibility(View.GONE);
					layout.setRefreshing(false);
					if(page == 1){
						gamesListView.clear();
					}
					for(GameModel game:list){
						gamesListView.add(game);
					}
					// The adapter and the header are set up only on the first successful response;
					// later responses refill the same list and just notify the adapter.
					if(adapter == null){
						adapter = new GameAdapter(getApplicationContext(), gamesListView, false);
				        listView.setAdapter(adapter);
				        listView.addHeaderView(topView);
					}else{
						adapter.notifyDataSetChanged();
					}					
	            }else{
	                loadingLay.setVisibility(View.GONE);
				    loadingFailLay.setVisibility(View.VISIBLE);
				    layout.setRefreshing(false);
	            }
	        }
	    };
	    
 Response.ErrorListener errorListener = new Response.ErrorListener() {
   @Override
   public void onErrorResponse(VolleyError error) {
   	    Log.e("TAG", error.getMessage(), error);
		if(dlg != null){
		    dlg.dismiss();
		}
		layout.setRefreshing(false);
		// A network error shows the failure layout only when nothing has been loaded yet, so a
		// failed pull to refresh leaves the current games on screen.
		if(gamesListView.isEmpty()){
			loadingLay.setVisibility(View.GONE);
			loadingFailLay.setVisibility(View.VISIBLE);
		}
   }
 };	
	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			backAnimActivity();
			break;		
		// Retry: switch back to the loading layout and send the same request again.
		case R.id.loading_fail_layout:
			loadingLay.setVisibility(View.VISIBLE);
			loadingFailLay.setVisibility(View.GONE);
			getListViewList();
			break;
		}		
	}
	
}
