package com.TortaVia;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the bitmap decode format is changed; other builder settings stay at their defaults.
 */
public class GlideConfiguration implements a {
  @Override
  public final void a(GlideBuilder builder) {
    /* Decode bitmaps as ARGB_8888 where possible */
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
