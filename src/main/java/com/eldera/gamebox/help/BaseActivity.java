/*
 * Base activity that the app's screens share for common helpers: one reusable toast, a loading
 * dialog kept in dlg, activity start and finish with transition animations, and a tinted
 * translucent status bar. Subclasses supply initLayout and initListener and call init, which runs
 * them in that order. The transitions call ActivityAnimator methods by name through reflection, so
 * a failed lookup only prints a stack trace. onResume and onPause forward to MobclickAgent for
 * analytics.
 */
package com.eldera.gamebox.help;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldera.gamebox.ui.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

/********
 * @see activity基本类，包括加载框，提示，启动返回接口，切换动画，沉浸式处理
 ********/
abstract public class BaseActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Shared with subclasses; showLoadingDialog replaces it, and callers dismiss it when loading
	 * ends.
	 */
	public AlertDialog dlg = null;// 定义全局dialog

	abstract public void initLayout();// 加载布局

	abstract public void initListener();// 设置Listener

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
	}

	/**
	 * Needs a layout with title and back_btn views; the back button's clicks go to this activity's
	 * onClick.
	 */
	public void setTopLayout(String titleString) {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(titleString);
		findViewById(R.id.back_btn).setOnClickListener(this);
	}

	/**
	 * One toast is reused, so quick successive calls replace its text instead of queueing several
	 * toasts.
	 */
	Toast mToast;

	public void ShowToast(final String text) {
		// Null or empty text is ignored; posting through runOnUiThread lets background threads
		// call this.
		if (!TextUtils.isEmpty(text)) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mToast == null) {
						mToast = Toast.makeText(getApplicationContext(), text,
								Toast.LENGTH_LONG);
					} else {
						mToast.setText(text);
					}
					mToast.show();
				}
			});
		}
	}

	/**
	 * Unlike the string overload there is no check here, so resId must name a valid string
	 * resource.
	 */
	public void ShowToast(final int resId) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mToast == null) {
					mToast = Toast.makeText(getApplicationContext(), resId,
							Toast.LENGTH_LONG);
				} else {
					mToast.setText(resId);
				}
				mToast.show();
			}
		});
	}

	public void ShowLog(String msg) {
		Log.i("LOL_LOG", msg);
	}

	// 自定义 loading群
	public void showLoadingDialog(Context context, String msg) {
		// An earlier loading dialog still on screen is dismissed first. Any inflate or show
		// failure is printed, and dlg may then hold a dialog that was never shown.
		try {
			LinearLayout rlay = (LinearLayout) LayoutInflater.from(context)
					.inflate(R.layout.loading, null);
			if (dlg != null) {
				dlg.dismiss();
			}
			dlg = new AlertDialog.Builder(context).create();
			// The dialog is shown before its window's content is set, so the custom loading layout
			// replaces the default alert layout.
			dlg.show();
			dlg.getWindow().setContentView(rlay);
			TextView message = (TextView) rlay.findViewById(R.id.message);
			message.setText(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 自动添加参数 和 动画
	public void startAnimActivity(Class<?> cls, String[] name, String[] values) {
		Intent intent = new Intent(getApplicationContext(), cls);
		// Extras are paired by index, so values must be at least as long as name; if either array
		// is null no extras are added.
		if (name != null && values != null) {
			for (int i = 0; i < name.length; i++) {
				intent.putExtra(name[i], values[i]);
			}
		}
		startActivity(intent);
		// The transition is applied after startActivity; if the reflective call fails, the new
		// activity still starts, without the animation.
		ActivityAnimator mActivityAnim = new ActivityAnimator();
		try {
			mActivityAnim.getClass()
					.getMethod("stackAnimation", android.app.Activity.class)
					.invoke(mActivityAnim, BaseActivity.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 返回 动画
	public void backAnimActivity() {
		BaseActivity.this.finish();
		ActivityAnimator mActivityAnim = new ActivityAnimator();
		try {
			mActivityAnim.getClass()
					.getMethod("stackBackAnimation",
							android.app.Activity.class).invoke(mActivityAnim,
							BaseActivity.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same reverse animation as backAnimActivity and consumes the key;
		// other keys return false without calling the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			BaseActivity.this.finish();
			ActivityAnimator mActivityAnim = new ActivityAnimator();
			try {
				mActivityAnim
						.getClass()
						.getMethod("stackBackAnimation",
								android.app.Activity.class)
						.invoke(mActivityAnim, BaseActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Layout comes first because listeners attach to views that initLayout looks up.
	 */
	public void init() {
		initLayout();
		initListener();
	}

	public void setTranslucentStatus() {
		// The translucent flag is only set on KitKat and later, but the tint manager is set up on
		// every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		// enable status bar tint
		tintManager.setStatusBarTintEnabled(true);
		// Uses the fixed colour resource lan; the overload below takes the colour resource from
		// the caller.
		tintManager.setStatusBarTintResource(R.color.lan);
	}

	public void setTranslucentStatus(int res) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		// enable status bar tint
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(res);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
