/*
 * Builds the three tab fragments once, then switches between them by adding a fragment the first
 * time its tab is chosen. After that it only shows the chosen fragment and hides the others, so
 * each fragment keeps its views and state. The measured heights of the top bar and the tab bar go
 * into the third fragment when it is created. The two top buttons and the three tabs are all
 * handled in onClick.
 */
package com.eldera.gamebox.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.eldera.gamebox.fragment.GameFragment;
import com.eldera.gamebox.fragment.MeFragment;
import com.eldera.gamebox.fragment.SoftwareFragment;
import com.eldera.gamebox.help.BaseActivity;
import com.jallemex.providers.downloads.ui.DownloadList;

/**
 * Launcher screen: a top bar with search and downloads, and the bottom tabs 游戏, 软件 and 我的, each
 * a fragment that is added on first use and then shown or hidden.
 */
public class MainActivity extends BaseActivity {

	/**
	 * Index i in fragments matches index i in tabs and the argument to showTab. Both arrays are
	 * filled in initLayout.
	 */
	private Fragment[] fragments;
	private TextView[] tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();
		// Must follow init, so that both arrays exist. Tab 0 is the one visible at launch.
		showTab(0);
	}

	@Override
	public void initLayout() {
		View topBar = findViewById(R.id.top_bar);
		View tabBar = findViewById(R.id.tab_bar);
		// A spec with size 0 and mode UNSPECIFIED lets each bar report its natural height before
		// the first layout pass, while getHeight would still return 0.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		topBar.measure(spec, spec);
		tabBar.measure(spec, spec);
		// The order here fixes the tab indices: 0 is GameFragment, 1 is SoftwareFragment and 2 is
		// MeFragment.
		fragments = new Fragment[] { new GameFragment(), new SoftwareFragment(),
				MeFragment.newInstance(topBar.getMeasuredHeight(), tabBar.getMeasuredHeight()) };
		tabs = new TextView[] { (TextView) findViewById(R.id.tab_game),
				(TextView) findViewById(R.id.tab_software),
				(TextView) findViewById(R.id.tab_me) };
	}

	@Override
	public void initListener() {
		findViewById(R.id.query_btn).setOnClickListener(this);
		findViewById(R.id.download_btn).setOnClickListener(this);
		for (TextView tab : tabs) {
			tab.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.query_btn:
			startAnimActivity(QueryActivity.class, null, null);
			break;
		case R.id.download_btn:
			startAnimActivity(DownloadList.class, null, null);
			break;
		case R.id.tab_game:
			showTab(0);
			break;
		case R.id.tab_software:
			showTab(1);
			break;
		case R.id.tab_me:
			showTab(2);
			break;
		}
	}

	private void showTab(int index) {
		FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			if (i == index) {
				// A fragment is added only the first time, because adding one that is already
				// added throws IllegalStateException.
				if (!fragments[i].isAdded()) {
					trx.add(R.id.main_content, fragments[i]);
				}
				trx.show(fragments[i]);
			} else if (fragments[i].isAdded()) {
				trx.hide(fragments[i]);
			}
			// The chosen tab's text takes the color lan and every other tab turns black.
			tabs[i].setTextColor(getResources().getColor(
					i == index ? R.color.lan : R.color.black));
		}
		trx.commit();
		// Runs the commit at once instead of later on the main thread. Without this, a second tap
		// before the commit ran would see isAdded still false and add the same fragment twice.
		getSupportFragmentManager().executePendingTransactions();
	}
}
