/*
 * Checks that starting MainActivity fetches the boot-screen image from the update service only
 * when its address changes, stores the address under "splash_url", and caches the image that the
 * next SplashActivity shows. Download and request counts are read before starting, so earlier
 * tests do not skew them.
 */
package com.calnefen.controler;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.calnefen.controler.framework.Dispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootImageTest extends CoreHost {

    @Test
    public void bootImageIsFetchedOncePerAddressAndShownByTheNextSplash() {
        // nanoTime makes the campaign name, and so the image address, new on every run, so nothing
        // is already cached.
        String campaign = "spring" + System.nanoTime();
        // The colour is given without alpha; the decoded bitmap is opaque, so its pixels read back
        // as 0xFF2E8B57.
        update.bootScreen(campaign, 0x2E8B57);
        int images = update.imageDownloads();
        int asked = update.bootScreenRequests();

        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> update.imageDownloads() == images + 1 && savedUrl().contains(campaign) && splashColor() == 0xFF2E8B57);

        Robolectric.buildActivity(MainActivity.class).setup();
        // The second start asks again (two requests in all) but, after a further half second,
        // still has not downloaded a second time.
        waitFor(() -> update.bootScreenRequests() == asked + 2);
        pause(500);
        assertEquals(images + 1, update.imageDownloads());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) splash.findViewById(R.id.splash_image)).getDrawable()).getBitmap();
        assertEquals(0xFF2E8B57, shown.getPixel(0, 0));

        // A new campaign means a new address, so the next start must download once more and
        // replace the cached image.
        update.bootScreen("autumn" + System.nanoTime(), 0x8B4513);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> update.imageDownloads() == images + 2 && splashColor() == 0xFF8B4513);
    }

    private static String savedUrl() {
        return Dispatcher.getInstance().getPreferences().getString("splash_url", "");
    }

    private static int splashColor() {
        Bitmap b = com.calnefen.controler.screen.SplashImageCache.loadSplash();
        return b == null ? 0 : b.getPixel(0, 0);
    }
}
