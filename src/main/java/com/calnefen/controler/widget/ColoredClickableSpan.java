/*
 * Clickable text span that only paints its text in a fixed blue color; its click handler does
 * nothing.
 */
package com.calnefen.controler.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ColoredClickableSpan extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        //这里设置下链接文本的颜色
        ds.setColor(0xFF207DAB);
    }

    @Override
    public void onClick(View widget) {
        //链接文本的点击事件可以在这里设置
    }
}
