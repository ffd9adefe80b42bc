/*
 * Tests the web pages opened from the account tab, the progress bar that ExtendWebView carries as
 * its first child, and how XListView measures a pull. started() pops MainActivity's started
 * intents one by one until it finds one aimed at the wanted screen, so unrelated starts are
 * skipped.
 */
package com.calnefen.controler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ProgressBar;

import com.calnefen.controler.browser.BrowserActivity;
import com.calnefen.controler.widget.ExtendWebView;
import com.calnefen.controler.widget.XListView;
import com.calnefen.support.SupportBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends CoreHost {

    @Test
    public void accountRowsOpenTheirPagesInTheWebViewWithItsProgressBar() {
        // Tab index 2 is the "Me" tab, whose rows open the shop and support pages.
        MainActivity main = mainOnTab(2);
        main.findViewById(R.id.shopping_layout_icon).performClick();
        Intent shop = started(main, BrowserActivity.class);
        assertEquals("http://www.company.example/moon", shop.getStringExtra("url"));

        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, shop).setup().get();
        ExtendWebView web = page.findViewById(R.id.web_view);
        assertEquals("http://www.company.example/moon", shadowOf(web).getLastLoadedUrl());
        // The bar is the web view's first child, added by the view itself.
        ProgressBar bar = (ProgressBar) web.getChildAt(0);
        // Progress 40 shows the bar at 40; progress 100 hides it with GONE, not INVISIBLE.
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

    @Test
    public void webViewMadeInCodeKeepsItsProgressBarAtTheTopWhenScrolled() {
        // Built in code without attributes; after scrolling down 40, the bar's y in AbsoluteLayout
        // terms must also be 40 so it stays at the visible top.
        ExtendWebView web = new ExtendWebView(RuntimeEnvironment.getApplication());
        web.scrollTo(0, 40);
        ProgressBar bar = (ProgressBar) web.getChildAt(0);
        assertEquals(40, ((AbsoluteLayout.LayoutParams) bar.getLayoutParams()).y);
    }

    @Test
    public void pullListMeasuresEachPullFromWhereItsFingerWentDown() {
        XListView list = new XListView(RuntimeEnvironment.getApplication());
        list.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        list.setOnRefreshListener(() -> { });
        // The pull header sits at adapter position 0 ahead of the three rows; its top padding at
        // rest is the baseline for the pull.
        View header = ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
        int hidden = header.getPaddingTop();
        // a touch at the top whose list scrolls away before the finger lifts
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        list.onScroll(list, 2, 2, 4);
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // back at the top, a new pull of 30 pixels shows a third of it
        list.onScroll(list, 0, 2, 4);
        // The pull of 30 pixels, 300 to 330, must move the padding by 30 / 3 = 10; measured from
        // the earlier down at 0 it would be 330 / 3 = 110.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 300, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 330, 0));
        assertEquals(hidden + 10, header.getPaddingTop());
    }

    /**
     * Each call to nextStarted removes an intent, so intents for other screens are dropped on the
     * way; implicit intents have no component and are skipped. Throws AssertionError once the
     * queue is empty.
     */
    private static Intent started(MainActivity main, Class<?> screen) {
        for (Intent i; (i = nextStarted(main)) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return i;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }
}
