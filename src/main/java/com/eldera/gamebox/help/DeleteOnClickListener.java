package com.eldera.gamebox.help;

import android.view.View;

/**
 * Click listener whose onClick does nothing, so attaching it makes a view clickable with no
 * effect.
 */
public class DeleteOnClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {

	}
}
