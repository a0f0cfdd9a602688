package com.eldera.gamebox.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldera.gamebox.help.FragmentBase;
import com.eldera.gamebox.ui.R;

/**
 * The 评论 (comments) page of GameInfoActicity. The app has no comments yet, so the page only
 * says there are none.
 */
public class GameInfoPage2 extends FragmentBase {

	/**
	 * The fragment manager recreates fragments through this public no-argument constructor, so it
	 * must stay.
	 */
	public GameInfoPage2() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.fragment_game_info_page2, container,
				false);
	}

	@Override
	public void initLayout(View v) {
	}

	@Override
	public void initListener(View v) {
	}

	@Override
	public void onClick(View v) {
	}
}
