/*
 * Fills a title bar, the app name and the version reported by the package manager, then waits for
 * the back button.
 */
package com.eldera.gamebox.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eldera.gamebox.help.BaseActivity;
import com.eldera.gamebox.help.CheckUpdateHelpClass;

/** The about screen opened from SettingActivity: the app's name and version. */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Runs after setContentView, so the view lookups made during setup find the inflated views
		// instead of null.
		init();
	}

	/**
	 * When getVersionName cannot find the package it returns an empty string, and the line then
	 * shows only the "版本 " label.
	 */
	@Override
	public void initLayout() {
		((TextView) findViewById(R.id.title)).setText("关于");
		((TextView) findViewById(R.id.app_name_text)).setText(R.string.app_name);
		((TextView) findViewById(R.id.version_text)).setText("版本 "
				+ CheckUpdateHelpClass.getVersionName(this));
	}

	@Override
	public void initListener() {
		findViewById(R.id.back_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// back_btn is the only id handled, so clicks from any other view do nothing.
		switch (v.getId()) {
		case R.id.back_btn:
			backAnimActivity();
			break;
		}
	}
}
