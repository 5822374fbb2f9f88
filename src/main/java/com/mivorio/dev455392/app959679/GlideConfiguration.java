/*
 * A Glide module that sets the preferred decode format to ARGB_8888 and registers no extra
 * components.
 */
package com.mivorio.dev455392.app959679;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(android.content.Context context, com.bumptech.glide.GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
