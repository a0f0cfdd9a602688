/*
 * Replaces the checkbox image with its own drawing: the track color and the side the thumb sits on
 * both follow isChecked. Toggling on click still comes from CheckBox.
 */
package com.eldera.gamebox.view;

// The app's own on/off switch for the settings screen: a CheckBox drawn as a track with a thumb.

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CheckSwitchButton extends CheckBox {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public CheckSwitchButton(Context context) {
		this(context, null);
	}

	public CheckSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		float d = context.getResources().getDisplayMetrics().density;
		// With no button drawable, only onDraw paints the control. The minimum size is 52 by 30
		// dp, for example 104 by 60 pixels at density 2.
		setButtonDrawable(null);
		setMinWidth((int) (52 * d));
		setMinHeight((int) (30 * d));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is not called, so any text set on the checkbox is not drawn.
		float h = getHeight();
		float r = h / 2;
		rect.set(0, 0, getWidth(), h);
		paint.setColor(isChecked() ? 0xFF2A9BE8 : 0xFFCCCCCC);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(0xFFFFFFFF);
		// The thumb's radius is r - 3, which leaves a 3-pixel ring of track around it. When
		// checked, its center is r from the right edge; otherwise it is r from the left edge.
		float cx = isChecked() ? getWidth() - r : r;
		canvas.drawCircle(cx, r, r - 3, paint);
	}
}
