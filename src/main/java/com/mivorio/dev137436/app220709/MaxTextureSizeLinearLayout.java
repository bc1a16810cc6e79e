/*
 * Copies the canvas's maximum bitmap width and height into the shared TextureSizeLimits fields the
 * first time the layout draws on a hardware-accelerated canvas on API 14 or later, then turns
 * drawing back off.
 */
package com.mivorio.dev137436.app220709;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		//setup our onDraw
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		//setup our onDraw
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // On a software canvas the fields stay unchanged, yet drawing is still switched off below,
      // so no later pass retries.
      if (canvas.isHardwareAccelerated()) {
			TextureSizeLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureSizeLimits.maxHeight = canvas.getMaximumBitmapHeight();
      }
    }
		//We no longer need to draw after getting our limits
		setWillNotDraw(true);
	}

}
