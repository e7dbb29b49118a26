package com.mivorio.dev844351.app981088;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Asks image decoding to prefer ARGB_8888.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
