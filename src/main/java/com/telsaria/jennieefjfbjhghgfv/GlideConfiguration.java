package com.telsaria.jennieefjfbjhghgfv;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override public final void a (GlideBuilder builder) {
        // PREFER_ARGB_8888 favours 32-bit pixels over the smaller RGB_565.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
