/*
 * Lists the games the user has collected, read from the local CollectGameDAO each time the screen
 * resumes. initLayout starts the loading spinner and shows only the loading layout. MyAsyn reads
 * all records on a background thread into collectGameModels, then on the UI thread either shows
 * the no-data layout or attaches a new CollectGameAdapter. Tapping a row opens the game's detail
 * screen with its id and name.
 */
package com.eldera.gamebox.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.eldera.gamebox.adapter.CollectGameAdapter;
import com.eldera.gamebox.db.CollectGameDAO;
import com.eldera.gamebox.help.BaseActivity;
import com.eldera.gamebox.model.CollectGameModel;
import com.eldera.gamebox.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏游戏列表
 */
public class CollectGameListActivity extends BaseActivity {
	/**
	 * Replaced by each load; the item click reads whatever the last load stored.
	 */
	private List<CollectGameModel> collectGameModels;

	private LinearLayout loadingLay, loadingFailLay, loading_no_data_layout;
	private ImageView loadingImage;

	private XListView listView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect_game_list);
		collectGameModels = new ArrayList<CollectGameModel>();
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so items collected or removed on another screen show up after
		// returning here.
		new MyAsyn().execute();
	}

	@Override
	public void initLayout() {
		((TextView) findViewById(R.id.title)).setText("我的收藏");
		listView = (XListView) findViewById(R.id.list);
		// Pull to load and pull to refresh are both off, so the list only changes through
		// onResume.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		// Pauses image loading while the list scrolls or flings.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));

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
		loading_no_data_layout = (LinearLayout) findViewById(R.id.loading_no_data_layout);

		loadingLay.setVisibility(View.VISIBLE);
		loadingFailLay.setVisibility(View.GONE);
		loading_no_data_layout.setVisibility(View.GONE);
	}

	@Override
	public void initListener() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions are shifted by one: position 1 reads index 0 of collectGameModels.
				CollectGameModel gameModel = collectGameModels.get(position - 1);
				startAnimActivity(
						GameInfoActicity.class,
						new String[] { "game_id", "game_name" },
						new String[] { gameModel.getId(), gameModel.getName() });
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			backAnimActivity();
			break;

		}
	}

	class MyAsyn extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			CollectGameDAO dao = new CollectGameDAO(getApplicationContext());
			// Runs off the UI thread so the DAO read does not block drawing.
			collectGameModels = dao.findByAll();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A null result and an empty list both lead to the no-data layout; either way the
			// loading and fail layouts are hidden.
			if (collectGameModels == null || collectGameModels.size() == 0) {
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.GONE);
				loading_no_data_layout.setVisibility(View.VISIBLE);
			} else {
				loadingLay.setVisibility(View.GONE);
				loadingFailLay.setVisibility(View.GONE);
				loading_no_data_layout.setVisibility(View.GONE);
				// A new adapter is built on each load rather than updating the previous one.
				CollectGameAdapter adapter = new CollectGameAdapter(
						getApplicationContext(), collectGameModels);
				listView.setAdapter(adapter);
			}
		}
	}
}
