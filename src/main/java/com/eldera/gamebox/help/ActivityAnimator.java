package com.eldera.gamebox.help;

import android.app.Activity;

import com.eldera.gamebox.ui.R;

/**
 * Screen transitions. BaseActivity and FragmentBase look these methods up by name through
 * reflection, so their names and signatures must stay as they are.
 */
public class ActivityAnimator {

	/** Going forward: the new screen slides in from the right. */
	public void stackAnimation(Activity a) {
		// Call right after startActivity or finish; the transition applies to the screen change
		// just requested.
		a.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	/** Going back: the previous screen slides in from the left. */
	public void stackBackAnimation(Activity a) {
		a.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
}
