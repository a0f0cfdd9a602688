/*
 * Shows one game's detail page: a row of screenshots, a description that can be expanded or
 * collapsed, clickable tag chips, and a row of related games fetched over the network. newInstance
 * stores the GameModel in the arguments, and onCreateView reads it back, creates a Volley queue
 * and starts the related-games request. The screenshots are laid out only after the first one has
 * loaded, because its orientation sets the size of all of them. The description is shown in a
 * freshly built WebView each time it changes. The shared dialog is dismissed on every outcome of a
 * request: success, error or no network.
 */
package com.eldera.gamebox.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.eldera.gamebox.help.AnalysisJsonUtil;
import com.eldera.gamebox.help.FragmentBase;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.help.NetUtil;
import com.eldera.gamebox.help.Options;
import com.eldera.gamebox.model.GameModel;
import com.eldera.gamebox.model.Tag;
import com.eldera.gamebox.ui.GameInfoActicity;
import com.eldera.gamebox.ui.GameListActivity;
import com.eldera.gamebox.ui.ListPhotoActivity;
import com.eldera.gamebox.ui.R;
import com.eldera.gamebox.view.InviteFrientView;
import com.eldera.gamebox.view.RoundedCornerImageView;

import java.util.List;

public class GameInfoPage1 extends FragmentBase{
	
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private GameModel gameModel;
	private RelativeLayout content_layout;
	private LinearLayout images_layout;
	private ImageView btn;
	/**
	 * True while the full description is shown; false while it is cut to 200 characters.
	 */
	private boolean isShow = false;
	private InviteFrientView tags_layout;
	private RequestQueue mQueue;
	private StringRequest stringRequest;
	private LinearLayout xg_layout;
	/**
	 * Screenshot view size in pixels, chosen from the first screenshot's shape.
	 */
	private int image_w = 0;
	private int image_h = 0;
	private int phone_w = 0;
	/**
	 * All screenshot addresses joined by commas, handed to the photo viewer together with the
	 * tapped index.
	 */
	private String path = "";
	// held here: the image loader keeps only a weak reference to the view it loads into
	private ImageView small_iv;

	/**
	 * The model must be Serializable to go into the argument Bundle, and onCreateView reads it
	 * back under the same "GAMEMODEL" key.
	 */
	public static GameInfoPage1 newInstance(GameModel gameModel) {
		GameInfoPage1 fragment = new GameInfoPage1();
		Bundle args = new Bundle();
		args.putSerializable("GAMEMODEL", gameModel);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_game_info_page1, null);
		gameModel = (GameModel) getArguments().getSerializable("GAMEMODEL");
		mQueue = Volley.newRequestQueue(getActivity());// 新建请求队列
		imageLoader = ImageLoader.getInstance();
		options = Options.getListOptions();
		init(v);
		getXgList();
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stopping the queue with the view keeps late responses from reaching views that no longer
		// exist; each new view makes a new queue.
		mQueue.stop();
	}
	
	public void loadUrl(String url, WebView webview) {
		// Loaded as HTML rather than as a data: URL, where the '#' of a colour would start a fragment.
		webview.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
		// The html parameter is loaded as page content, not fetched as an address.
		webview.reload();
	}
	@Override
	public void initLayout(View view) {
		content_layout = (RelativeLayout) view.findViewById(R.id.content_layout);
		images_layout = (LinearLayout) view.findViewById(R.id.images_layout);
		btn = (ImageView) view.findViewById(R.id.btn);
		tags_layout = (InviteFrientView) view.findViewById(R.id.tags_layout);
		xg_layout = (LinearLayout) view.findViewById(R.id.xg_layout);
		final String[] images = gameModel.getScreenshots();
		path = "";
		// Joins the screenshots without a trailing comma; for example, ["a", "b", "c"] gives
		// "a,b,c", and an empty array leaves an empty string.
		for(int i=0;i<images.length;i++){
			if(i == images.length-1){
				path += images[i];
			}else{
				path += images[i] + ",";
			}
		}
			phone_w = GbbHelpClass.getWidth(this.getActivity());
			// This view is never added to the layout; it only receives the first screenshot so its
			// bitmap size can be read.
			small_iv = new ImageView(getActivity());
			// 先加载第一张截图，按其横竖比例确定所有截图的显示尺寸
			if(images.length>0)
			imageLoader.displayImage(images[0],
					small_iv,
					options,new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String arg0, View arg1) {
						}
						
						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
						}
						
						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap loadedImage) {
							int width = loadedImage.getWidth();  
					        int height = loadedImage.getHeight();
					        // Landscape: on a 1080-pixel phone, 1080·2/3 = 720 wide and 720·2/3 =
					        // 480 high. Portrait: 1080/3 + 50 = 410 wide and 410·9/5 = 738 high,
					        // all in integer arithmetic.
					        if(width>height){
					        	image_w = phone_w*2/3;
					        	image_h = image_w*2/3;
					        	
					        }else{
					        	image_w = phone_w/3+50;
					        	image_h = image_w*9/5;
					        }
							// One LayoutParams object is shared by every screenshot view, so all
							// of them get the same size and margins.
							LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(image_w, image_h);
							parms.setMargins(10, 10, 10, 10);
							for(int i=0;i<images.length;i++){
								ImageView imageView = new ImageView(getActivity());
								imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
								imageView.setMaxWidth(GbbHelpClass.getWidth(getActivity())/2);
								imageView.setMinimumWidth(GbbHelpClass.getWidth(getActivity())/3);
								imageView.setLayoutParams(parms);
								// Each listener holds its own index, so the viewer opens at the
								// tapped screenshot.
								imageView.setOnClickListener(new MyOnClickListener(i,path));
								imageLoader.displayImage(images[i],
										imageView,
										options);
								images_layout.addView(imageView);
							}
							
						}
						
						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
						}
					});
		
		// The collapsed description keeps only the first 200 characters, matching the collapsed
		// branch in onClick.
		if(gameModel.getContent().length()>200){
			addWebView("<font color=\"" + "#666666" + "\" size=\"" + "2.0"
					+ "\">" + gameModel.getContent().substring(0, 200) + "</font>");
		}else{
			addWebView("<font color=\"" + "#666666" + "\" size=\"" + "2.0"
					+ "\">" + gameModel.getContent() + "</font>");
		}
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);   
		parms.setMargins(20, 10, 20, 10);
		for(int i=0;i<gameModel.getTags().size();i++){
			final Tag tag = gameModel.getTags().get(i);
			TextView text = new TextView(getActivity());
			text.setGravity(Gravity.CENTER);
			text.setPadding(40, 20, 40, 20);
			text.setLayoutParams(parms);
			text.setText(tag.getName());
			text.setTextColor(getResources().getColor(R.color.task_ok));
			text.setTextSize(13);
			text.setBackgroundResource(R.drawable.hui_bai_yuanjiao_2dp_sty);
			text.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					startAnimActivity(
							GameListActivity.class,
							new String[]{"title","url"}, 
							new String[]{tag.getName(),"all2?tag_id="+tag.getId()+"&page="});
				}
			});
			tags_layout.addView(text);
		}
	}

	class MyOnClickListener implements View.OnClickListener{
		int index = 0;
		String path = "";
		MyOnClickListener(int index,String path){
			this.index = index;
			this.path = path;
		}
		@Override
		public void onClick(View arg0) {
			startAnimActivity(
					ListPhotoActivity.class,
					new String[]{"path","ID"}, 
					new String[]{path,index+""});
		}
		
	}
	
	@Override
	public void initListener(View view) {
		btn.setOnClickListener(this);
		view.findViewById(R.id.refresh_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Shows the dialog before re-requesting; info_l, el or the no-network branch dismisses it.
		case R.id.refresh_btn:
			showLoadingDialog(getActivity(), "正在加载...");
			getXgList();
			break;
		case R.id.btn:
			// Toggles between the 200-character and the full description and swaps the arrow icon
			// to match. The WebView is rebuilt in both cases.
			String html = "";
			if(isShow){
				isShow = false;
				if(gameModel.getContent().length()>200){
					html = gameModel.getContent().substring(0, 200);
				}else{
					html = gameModel.getContent();
				}
				btn.setImageResource(R.drawable.zhankai_image);
			}else{
				isShow = true;
				html = gameModel.getContent();
				btn.setImageResource(R.drawable.shouqi_image);
			}
			addWebView("<font color=\"" + "#666666" + "\" size=\"" + "2.0"
					+ "\">" + html + "</font>");
			break;
		default:
			break;
		}
	}
	private void addWebView(String html) {
		// Removing the old views first leaves only one WebView in the content area after each
		// toggle.
		content_layout.removeAllViews();
		final WebView content_wv = new WebView(getActivity());
		WebSettings webSettings = content_wv.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDefaultTextEncodingName("GBK");
		content_layout.addView(content_wv);
		loadUrl(html, content_wv);
	}
	Response.Listener<String> info_l = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			mQueue.cancelAll(stringRequest);
			if (dlg != null)
				dlg.dismiss();
			// Clearing first means a refresh replaces the related games rather than appending to
			// them.
			xg_layout.removeAllViews();
			try {	
				List<GameModel> list = AnalysisJsonUtil.analysisTjList(response);
				// Icons are a seventh of the screen width and items a fifth; on a 1080-pixel phone
				// that gives 154-pixel icons in 216-pixel columns with 20-pixel side margins.
				LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(phone_w/7,phone_w/7);
				imageParams.setMargins(0, 0, 0, 10);
				
				LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(phone_w/5, LinearLayout.LayoutParams.WRAP_CONTENT);
				itemParams.setMargins(20, 0, 20, 0);
				for(int i=0;i<list.size();i++){
					// This local model shadows the page's own gameModel, so each click opens the
					// related game's detail page.
					final GameModel gameModel = list.get(i);
					LinearLayout itemLayout = new LinearLayout(getActivity());
					itemLayout.setLayoutParams(itemParams);
					itemLayout.setOrientation(LinearLayout.VERTICAL);
					itemLayout.setGravity(Gravity.CENTER);
					
					RoundedCornerImageView image=new RoundedCornerImageView(getActivity());
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					image.setLayoutParams(imageParams);
					imageLoader.displayImage(gameModel.getImage(),image, options);
					itemLayout.addView(image);
					
					TextView name_tv = new TextView(getActivity());
					name_tv.setSingleLine(true);
					name_tv.setGravity(Gravity.CENTER);
					name_tv.setEllipsize(TextUtils.TruncateAt.END);
					name_tv.setText(gameModel.getName());
					name_tv.setTextColor(getResources().getColor(R.color.task_ok));
					name_tv.setTextSize(12);
					itemLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							startAnimActivity(GameInfoActicity.class,new String[]{"game_id","game_name"},new String[]{gameModel.getId(),gameModel.getName()});
						}
					});
					itemLayout.addView(name_tv);
					
					xg_layout.addView(itemLayout);
				}
			} catch (Exception e) {
				// A parse failure is only logged, and any items already added stay on screen.
				Log.e("TAG", e.getMessage(), e);
			}
		}
	};

	Response.ErrorListener el = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e("TAG", error.getMessage(), error);
			if (dlg != null)
				dlg.dismiss();
		};
	};

	private void getXgList() {
		// Any value other than -1 counts as having a network; otherwise the dialog is closed and a
		// toast asks the user to check the connection.
		if (NetUtil.getAPNType(getActivity()) != -1) {
			String url = AnalysisJsonUtil.httpUrl + "random";
			stringRequest = new StringRequest(url, info_l, el);
			mQueue.add(stringRequest);
		} else {
			if (dlg != null)
				dlg.dismiss();
			ShowToast("请检查网络!");
		}
	}
}
