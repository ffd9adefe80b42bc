package com.calnefen.controler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.calnefen.controler.browser.BrowserActivity;
import com.calnefen.controler.widget.ExtendWebView;
import com.calnefen.support.SupportBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends CoreHost {

    @Test
    public void accountRowsOpenTheirPagesInTheWebViewWithItsProgressBar() {
        MainActivity main = mainOnTab(2);
        main.findViewById(R.id.shopping_layout_icon).performClick();
        Intent shop = started(main, BrowserActivity.class);
        assertEquals("http://www.company.example/moon", shop.getStringExtra("url"));

        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, shop).setup().get();
        ExtendWebView web = page.findViewById(R.id.web_view);
        assertEquals("http://www.company.example/moon", shadowOf(web).getLastLoadedUrl());
        ProgressBar bar = (ProgressBar) web.getChildAt(0);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        main.findViewById(R.id.support_layout_icon).performClick();
        Intent support = started(main, SupportBrowser.class);
        assertEquals("https://u.company.example:8443/live800", support.getStringExtra("url"));
        SupportBrowser chat = Robolectric.buildActivity(SupportBrowser.class, support).setup().get();
        assertEquals("https://u.company.example:8443/live800",
                shadowOf((ExtendWebView) chat.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    private static Intent started(MainActivity main, Class<?> screen) {
        for (Intent i; (i = nextStarted(main)) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return i;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }
}
