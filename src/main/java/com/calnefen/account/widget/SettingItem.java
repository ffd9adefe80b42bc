/*
 * Builds a clickable settings row as a RelativeLayout whose children are all created in code by
 * the attribute constructor: a top and a bottom divider, a left label, a right value label and a
 * right circular image. Styled attributes choose the divider layout, the two texts and an optional
 * image. The labels and the image sit BELOW the top divider and ABOVE the bottom one, so they fill
 * the band between the two lines. A non-null drawable, from the attribute or from setRightImage,
 * hides the right label and shows the image in its place.
 */
package com.calnefen.account.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnefen.controler.R;

public class SettingItem extends RelativeLayout {
    private int lineColor;

    private int lineMargin;
    private int leftTextSize;
    private int leftPadding;
    /**
     * Holds the divider layout read from the first styled attribute; it defaults to 0 when the
     * attribute is absent.
     */
    private int lineMode = 0;
    private String leftText;
    private String rightText;
    private Drawable rightDrawable;
    private TextView leftBtn;
    private TextView rightBtn;
    private CircleImageView rightImage;

    public TextView getLeftBtn() {
        return leftBtn;
    }

    public TextView getRighttBtn() {
        return rightBtn;
    }

    public CircleImageView getRightImage() {
        return rightImage;
    }

    /**
     * Makes the same switch as the end of the constructor: the right label becomes GONE so the
     * image takes the right side.
     */
    public void setRightImage(Drawable drawable) {
        this.rightBtn.setVisibility(GONE);
        this.rightImage.setVisibility(VISIBLE);
        this.rightImage.setImageDrawable(drawable);
    }

    public SettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styleable = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        // Attributes are read by index 0 to 3 rather than by named styleable constants; getString
        // returns null for an absent text, which the isEmpty checks below skip.
        lineMode = styleable.getInt(0, 0);
        leftText = styleable.getString(1);
        rightText = styleable.getString(2);
        rightDrawable = styleable.getDrawable(3);
        styleable.recycle();

        lineColor = getResources().getColor(R.color.setting_item_line_color);
        setClickable(true);
        setBackgroundResource(R.drawable.setting_item_bg_color_selector);
        // getDimension returns pixels as a float, and the cast drops the fraction; the sizes are
        // later applied with COMPLEX_UNIT_PX, so they are not scaled a second time.
        leftTextSize = (int) getResources().getDimension(R.dimen.setting_item_left_text_size);
        leftPadding = (int) getResources().getDimension(R.dimen.setting_item_left_btn_padding);
        lineMargin = (int) getResources().getDimension(R.dimen.setting_item_line_margin);

        // top line
        View line1 = new View(getContext());
        line1.setBackgroundColor(lineColor);
        // The ids set on both dividers are what the BELOW and ABOVE rules of the labels and image
        // refer to.
        line1.setId(R.id.setting_item_line);
        // Dividers are 2 raw pixels high and are not scaled by density.
        LayoutParams line1Params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        line1Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        line1.setLayoutParams(line1Params);
        addView(line1);

        // bottom line
        View line2 = new View(getContext());
        line2.setBackgroundColor(lineColor);
        line2.setId(R.id.setting_item_line_2);
        LayoutParams line2Params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        line2Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        line2.setPadding(leftPadding, 0, leftPadding, 0);
        line2.setLayoutParams(line2Params);
        addView(line2);

        // line mode: 0 = both lines, bottom inset; 1 = bottom line only, inset; 2 = bottom line only, full width
        if (lineMode == 0) {
            // Changing the margins on the params the view already holds and setting them again
            // makes the view lay out with the inset. Any lineMode other than 0, 1 or 2, say 3,
            // matches no branch and leaves both lines visible, with the bottom line at full width.
            line2Params.setMargins(lineMargin, 0, lineMargin, 0);
            line2.setLayoutParams(line2Params);
        } else if (lineMode == 1) {
            // INVISIBLE rather than GONE keeps the top line in the layout, so rules that anchor
            // BELOW it still resolve.
            line1.setVisibility(View.INVISIBLE);
            line2Params.setMargins(lineMargin, 0, lineMargin, 0);
            line2.setLayoutParams(line2Params);
        } else if (lineMode == 2) {
            line1.setVisibility(View.INVISIBLE);
        }

        // left btn
        leftBtn = new TextView(getContext());
        leftBtn.setGravity(Gravity.CENTER_VERTICAL);
        leftBtn.setTextColor(Color.BLACK);
        leftBtn.setId(R.id.setting_item_left_btn);
        leftBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize);
        LayoutParams leftBtnParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        leftBtnParams.setMargins(leftPadding, 0, 0, 0);
        leftBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftBtnParams.addRule(RelativeLayout.BELOW, R.id.setting_item_line);
        leftBtnParams.addRule(RelativeLayout.ABOVE, R.id.setting_item_line_2);
        addView(leftBtn, leftBtnParams);
        if (!TextUtils.isEmpty(leftText)) {
            leftBtn.setText(leftText);
        }

        // right btn
        rightBtn = new TextView(getContext());
        rightBtn.setGravity(Gravity.CENTER_VERTICAL);
        rightBtn.setTextColor(0xFF207DAB);
        // The later setGravity call replaces the centre-vertical gravity set above, adding right
        // alignment.
        rightBtn.setSingleLine();
        rightBtn.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize);
        rightBtn.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        LayoutParams rightBtnParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        rightBtnParams.setMargins(leftPadding, 0, leftPadding, 0);
        rightBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightBtnParams.addRule(RelativeLayout.BELOW, R.id.setting_item_line);
        rightBtnParams.addRule(RelativeLayout.ABOVE, R.id.setting_item_line_2);
        // With both RIGHT_OF the left label and ALIGN_PARENT_RIGHT, the label stretches across the
        // space between them. Its text then hugs the right edge, and long values are cut in the
        // middle.
        rightBtnParams.addRule(RelativeLayout.RIGHT_OF, R.id.setting_item_left_btn);
        addView(rightBtn, rightBtnParams);
        if (!TextUtils.isEmpty(rightText)) {
            rightBtn.setText(rightText);
        }
        rightImage = new CircleImageView(getContext());
        rightImage.setBorderColor(context.getResources().getColor(R.color.avatar_border));
        rightImage.setBorderWidth(4);
        int rightImageWidth = (int) getResources().getDimension(R.dimen.setting_item_right_image_width);
        LayoutParams imageViewParams = new LayoutParams(rightImageWidth, rightImageWidth);
        imageViewParams.setMargins(0,
            0,
            (int) getResources().getDimension(R.dimen.setting_item_left_btn_padding),
            0);
        imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imageViewParams.addRule(RelativeLayout.BELOW, R.id.setting_item_line);
        imageViewParams.addRule(RelativeLayout.ABOVE, R.id.setting_item_line_2);
        imageViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightImage.setLayoutParams(imageViewParams);
        // The image starts visible even with no drawable, sharing the right side with the label.
        // Only a non-null drawable hides the label.
        rightImage.setVisibility(VISIBLE);
        addView(rightImage, imageViewParams);
        if (rightDrawable != null) {
            rightImage.setVisibility(VISIBLE);
            rightBtn.setVisibility(GONE);
            rightImage.setImageDrawable(rightDrawable);
        }
    }

    /**
     * This constructor adds no child views, so the getters return null and setRightImage would
     * throw on an instance made this way.
     */
    public SettingItem(Context context) {
        super(context);
    }

}
