/*
 * A LinearLayout that, on its first draw, stores the largest bitmap size a hardware-accelerated
 * canvas accepts in the shared static fields TextureSize.maxWidth and maxHeight.
 */
package com.mivorio.dev137436.app344456;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Drawing is switched on so onDraw runs at least once.
    setWillNotDraw(false);
  }
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Record the hardware canvas's maximum bitmap size once, then stop drawing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
      TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
      TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
    }
    // Drawing is switched off after the first pass whether or not values were stored, so on a
    // software canvas TextureSize stays unchanged.
    setWillNotDraw(true);
  }
}
