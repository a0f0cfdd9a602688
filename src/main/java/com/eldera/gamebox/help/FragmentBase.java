/*
 * Base class for support-library fragments that gives subclasses shared UI helpers: a reused
 * toast, a log shortcut, one replaceable loading dialog, activity launch with string extras plus a
 * transition animation, and status bar tinting. init(v) calls initLayout before initListener, so a
 * subclass finds its views before it attaches listeners to them. The toast and dialog are kept in
 * fields, so repeated calls update or replace them rather than stacking new ones.
 */
package com.eldera.gamebox.help;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldera.gamebox.ui.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Method;

public abstract class FragmentBase extends Fragment implements
		OnClickListener {
	Toast mToast;

	public abstract void initLayout(View v);

	public abstract void initListener(View v);
	
	public AlertDialog dlg = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Reuses one Toast, so rapid calls change the text on screen instead of queueing toasts. Its
	 * duration is fixed by whichever overload created it first.
	 */
	public void ShowToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	/**
	 * msg is a string resource id. If the toast is created here it is long; if the String overload
	 * made it first, it stays short.
	 */
	public void ShowToast(int msg) {
		if (mToast == null) {
			mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	public void ShowLog(String msg) {
		Log.i("LOL_LOG", msg);
	}

	/**
	 * An earlier loading dialog still on screen is dismissed first. Any exception while building
	 * the dialog is printed, and dlg may then stay null or still hold the earlier, dismissed dialog.
	 */
	public void showLoadingDialog(Context context,String message)
	{
		try
		{
			LinearLayout rlay = (LinearLayout) LayoutInflater.from(context).
			        inflate(R.layout.loading,null);

			if (dlg != null) {
				dlg.dismiss();
			}
			dlg = new AlertDialog.Builder(context).create();
			// The content view is set on the dialog's window after show(), once the window has
			// been built, so the inflated layout replaces the default alert layout.
			dlg.show();
			dlg.getWindow().setContentView(rlay);

			TextView message_text = (TextView) rlay.findViewById(R.id.message);
			message_text.setText(message);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void init(View v) {
		initLayout(v);
		initListener(v);
	}

	/**
	 * Extras are paired by index, so val must be at least as long as key. If either array is null,
	 * no extras are added.
	 */
	public void startAnimActivity(Class<?> cla, String[] key, String[] val) {
		Intent in = new Intent(getActivity(), cla);
		if (key != null && val != null) {
			for (int i = 0; i < key.length; i++) {
				in.putExtra(key[i], val[i]);
			}
		}
		startActivity(in);
		ActivityAnimator activityAnim = new ActivityAnimator();
		// stackAnimation is looked up by reflection with an Activity parameter. A failure is only
		// printed, and the new activity still opens because startActivity already ran.
		try {
			Method stackAnimationMethod = activityAnim.getClass().getMethod(
					"stackAnimation", Activity.class);
			stackAnimationMethod.invoke(activityAnim, getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * FLAG_TRANSLUCENT_STATUS needs KitKat, so older versions skip it, but the tint manager is set
	 * up either way with resource as the status bar background.
	 */
	public void setTranslucentStatus(int resource) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getActivity().getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(
				getActivity());
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(resource);
	}
}
