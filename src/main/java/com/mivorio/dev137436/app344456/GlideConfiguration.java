package com.mivorio.dev137436.app344456;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        // Decode every image Glide loads as 32-bit ARGB.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
