package com.mivorio.dev842139.app975206;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(final GlideBuilder builder) {
        // Images are decoded in the full 32-bit ARGB format rather than a lower-quality format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
