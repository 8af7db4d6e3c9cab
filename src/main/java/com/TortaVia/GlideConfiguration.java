/*
 * Glide module that asks for 32-bit ARGB_8888 bitmap decoding everywhere.
 */
package com.TortaVia;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    /* Decode bitmaps as ARGB_8888 where possible */
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  /**
   * Left empty, so Glide keeps its own components; no custom loaders are added.
   */
  @Override
  public final void registerComponents(Context context, Glide glide) {
  }
}
