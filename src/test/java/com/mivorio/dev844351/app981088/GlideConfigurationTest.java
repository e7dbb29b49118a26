/*
 * Decodes a JPEG made in memory through the app's Glide setup and checks the config of the decoded
 * bitmap. The result shows whether the app changes Glide's default decode format for images
 * without alpha.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest {

    @Test
    public void glideDecodesOpaqueImagesAsArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A JPEG has no alpha: Glide 3 decodes it as RGB_565 unless a module prefers ARGB_8888.
        Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG stores no alpha channel, so the solid red 40 by 30 source reaches Glide as an
        // opaque image.
        source.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // A one-element array lets the anonymous target store its result where the enclosing
        // method can read it.
        final Bitmap[] decoded = new Bitmap[1];
        // Passing 40 by 30 to SimpleTarget gives Glide the size directly, so no view has to be
        // measured.
        Glide.with(context).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(40, 30) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = resource;
            }
        });
        // Decoding runs on Glide's worker threads and delivery happens on the main looper. The
        // loop therefore sleeps and idles the looper for up to about 5 s, until the target holds a
        // bitmap.
        for (int i = 0; i < 200 && decoded[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
