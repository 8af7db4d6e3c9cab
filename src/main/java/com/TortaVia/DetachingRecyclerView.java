/*
 * A RecyclerView that drops its adapter whenever it leaves the window.
 */
package com.TortaVia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
  public DetachingRecyclerView(Context context) {
    super(context);
  }
  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Passing true removes and recycles the existing item views; a new adapter must be set after
    // reattaching before any items show.
    swapAdapter(null, true);
  }
}
