/*
 * Callback handed to the share board. onStart does nothing, and onComplete prints the status code
 * followed by "--" to standard output.
 */
package com.eldera.gamebox.help;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class MySnsPostListener implements SocializeListeners.SnsPostListener  {

	private Activity context;
	public MySnsPostListener(Activity context){
		this.context = context;
	}
	@Override
	public void onStart() {
	}

	@Override
	public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
		
		System.out.println(stCode+"--");
	}

}
