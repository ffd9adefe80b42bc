/*
 * Paints its background as a filled shape in main_bg_color. The shape runs from the top edge down
 * both sides to lineWidth above the bottom, joined by a quadratic curve that dips toward the
 * bottom at mid-screen. The width comes from the display width and the height from the layout
 * params.
 */
package com.calnefen.controler.widget.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.calnefen.controler.R;

public class MainBackGroud extends RelativeLayout {

    private static final String TAG = MainBackGroud.class.getSimpleName();
    private Context context;
    private Paint paint;
    private int screenWidth;
    private Path path;
    private int lineWidth;

    public MainBackGroud(Context context) {
        super(context);
        init(context);
    }

    public MainBackGroud(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MainBackGroud(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.main_bg_color));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        screenWidth = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE
        )).getDefaultDisplay().getWidth();
        // The depth of the dip, in pixels.
        lineWidth = this.context.getResources().getDimensionPixelOffset(R.dimen.main_layout_line);
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Reads the height from the layout params, not the measured height, so the view needs an
        // exact pixel height. MATCH_PARENT and WRAP_CONTENT would give the negative constants -1
        // or -2.
        int height = params.height;
        path.moveTo(0, 0);
        path.lineTo(0, height - lineWidth);
        // The control point sits at the bottom centre, so the curve's lowest point is height -
        // lineWidth/2. For example, height 600 and lineWidth 40 put the sides at 560 and the
        // middle at 580.
        path.quadTo(screenWidth / 2, height, screenWidth,  height - lineWidth);
        path.lineTo(screenWidth, 0);
        path.close();
        canvas.drawPath(path, paint);
    }
}
