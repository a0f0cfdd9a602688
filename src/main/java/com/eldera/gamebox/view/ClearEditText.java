/*
 * Uses the right compound drawable slot as the clear button. A TextWatcher puts the icon there
 * while the text is non-empty and removes it when the text is empty. A touch released over that
 * area empties the text, which fires the watcher and hides the icon again.
 */
package com.eldera.gamebox.view;

// The app's own EditText with a clear button at its right end, shown while there is text.

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ClearEditText extends EditText {

	private Drawable clear;

	public ClearEditText(Context context) {
		this(context, null);
	}

	@SuppressWarnings("deprecation")
	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Slot 2 is the right-hand drawable. An icon set there in XML is kept; without one, the
		// platform's clear icon is used.
		clear = getCompoundDrawables()[2];
		if (clear == null) {
			clear = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		}
		int size = (int) (24 * getResources().getDisplayMetrics().density);
		// Bounds must be set here because setCompoundDrawables draws with the bounds a drawable
		// already has. 24 dp is, for example, 72 pixels at density 3.
		clear.setBounds(0, 0, size, size);
		// Sets the starting state for text given in XML, since the watcher only fires on later
		// changes.
		updateClear();
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateClear();
			}
		});
	}

	private void updateClear() {
		Drawable[] d = getCompoundDrawables();
		// Keeps the left, top and bottom drawables and swaps only the right one.
		setCompoundDrawables(d[0], d[1], length() > 0 ? clear : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only x is tested. For example, with width 500, right padding 20 and a 72-pixel icon, a
		// release at x 408 or more clears the text.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - clear.getBounds().width()) {
			setText("");
		}
		// The event still reaches EditText, so focus and cursor handling run as usual, even after
		// a clear.
		return super.onTouchEvent(event);
	}
}
