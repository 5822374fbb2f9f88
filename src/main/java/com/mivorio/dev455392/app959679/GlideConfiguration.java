package com.mivorio.dev455392.app959679;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(com.bumptech.glide.GlideBuilder builder) {
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
