/*
 * A LinearLayout that reads the canvas's maximum bitmap size into TextureLimits on its first draw,
 * then stops drawing.
 */
package com.TortaVia;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attr) {
    super(context, attr);
    // LinearLayout skips onDraw by default, so drawing is enabled here to get that first call.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attr, int defStyle) {
    super(context, attr, defStyle);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Only hardware canvases report texture limits; otherwise TextureLimits stays unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (canvas.isHardwareAccelerated()) {
        TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
        TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
      }
    }
    // Stops later onDraw calls, so the limits are only read on the first pass.
    setWillNotDraw(true);
  }
}
