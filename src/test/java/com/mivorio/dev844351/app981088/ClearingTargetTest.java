/*
 * Loads a small in-memory PNG through Glide 3 into a ClearingTarget and checks that the target
 * passes the request Glide sets on it to a RequestHolder. It then checks that clearing the target
 * both cancels that request and empties the holder.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClearingTargetTest {

    @Test
    public void keepsTheRequestGlideGivesItSoItCanBeCleared() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Compressing a blank 8 by 8 bitmap gives real PNG bytes, so the load needs no file or
        // network.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        RequestHolder holder = new RequestHolder();

        // With override() Glide never asks the target for its size.
        ClearingTarget<Bitmap> target = Glide.with(RuntimeEnvironment.getApplication())
                .load(png.toByteArray()).asBitmap().override(8, 8).into(new ClearingTarget<Bitmap>(holder));
        Request request = holder.getRequest();
        assertNotNull(request);
        // Glide decodes off the main thread and posts the result to it, so each pass sleeps 25 ms
        // and then runs the main looper. With 200 passes the wait is bounded at about 5 s.
        for (int i = 0; i < 200 && request.isRunning(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(request.isComplete());

        Glide.clear(target);
        // A request that had already completed still reports cancelled once Glide.clear has
        // cleared it.
        assertTrue(request.isCancelled());
        assertNull(holder.getRequest());
    }
}
