/*
 * Shows a full-width popup where the signed-in user picks male, female or cancel, and saves a
 * changed gender. The constructor inflates the layout and wires the three options. A gender tap
 * stores "M" or "F" in selectedGender and then calls dismiss(). That method restores the host
 * window, and only when the choice differs from the cached user's sex does it write it into
 * UserInfo, pass it to AccountManager.updateUserInfo and show the shared LoadingDialog. Cancel
 * calls dismissWithoutSaving, which only restores the window. The Context must be an Activity,
 * because dimming casts it to one.
 */
package com.calnefen.controler.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.core.Analytics;
import com.calnefen.account.AccountManager;
import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.model.UserInfo;

/**
 * @Description: 选择性别的popupwindow
 */

public class GenderPopupWindow extends PopupWindow {
    private Context context;
    private TextView maleView;
    private TextView femaleView;
    private TextView cancelView;
    /**
     * Stays null until a gender option is tapped, and dismiss() reads it to decide whether to
     * save. It is not reset after saving, but userInfo.sex then holds the same value, so a later
     * dismiss saves nothing again.
     */
    private String selectedGender;
    private LoadingDialog loadingDialog;
    private AccountManager accountManager;
    private UserInfo userInfo;
    private static final String TAG = GenderPopupWindow.class.getSimpleName();
    public GenderPopupWindow(final LoadingDialog mLoadingDialog ,AccountManager mAccountManager,final Context context) {
        super(context);
        this.context = context;
        this.accountManager = mAccountManager;
        this.loadingDialog = mLoadingDialog;
        // Read once at construction. This same object gets its sex changed and is passed back to
        // updateUserInfo.
        userInfo = accountManager.getUser();
        View view = LayoutInflater.from(context).inflate(R.layout.gender_dialog_layout, null);
        maleView = (TextView) view.findViewById(R.id.male_view);
        maleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(context,"userinfo_detail_tap_change_gender_m");
                // With no network the tap only shows a toast and returns, so the popup stays open,
                // selectedGender is unchanged and nothing is saved.
                if (!NetworkUtils.isNetworkConnected(context)) {
                	ToastHelper.createToastWithText(context, context.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
                    return;
                }
                // Must be set before dismiss(), because the overriding dismiss() decides whether
                // to save from this field.
                selectedGender = "M";
                dismiss();
            }
        });
        femaleView = (TextView) view.findViewById(R.id.female_view);
        femaleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(context,"userinfo_detail_tap_change_gender_f");
                if (!NetworkUtils.isNetworkConnected(context)) {
                	ToastHelper.createToastWithText(context, context.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
                    return;
                }
                selectedGender = "F";
                dismiss();
            }
        });
        cancelView = (TextView) view.findViewById(R.id.gender_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(context,"userinfo_detail_tap_change_gender_cancel");
                // Goes around the saving dismiss(), so a gender chosen earlier is not looked at
                // again.
                dismissWithoutSaving();
            }
        });
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight((int) context.getResources().getDimension(R.dimen.gender_select_height));
        setInputMethodMode(INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void setContentView(View contentView) {
        if (contentView != null) {
            super.setContentView(contentView);
            contentView.setFocusable(true);
            contentView.setFocusableInTouchMode(true);
        }
    }

    private void setWindowAlpha(float alpha) {
        // Dims by changing the alpha of the whole host Activity window: 0.5 while the popup shows,
        // back to 1.0 on either dismiss path.
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        lp.alpha = alpha;
        window.setAttributes(lp);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        setWindowAlpha(0.5f);
        setTouchable(true);
        setOutsideTouchable(false);
        setBackgroundDrawable(new BitmapDrawable());
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void dismiss() {
        setWindowAlpha(1.0f);
        super.dismiss();
        // Saves only a real change. For example, if sex is already "M" and the user taps male, no
        // update is sent and no loading dialog appears. Calling equals on selectedGender also
        // copes with a null userInfo.sex.
        if (selectedGender != null && !selectedGender.equals(userInfo.sex)) {
            userInfo.sex = selectedGender;
            accountManager.updateUserInfo(userInfo);
            loadingDialog.show();
        }
    }

    public void dismissWithoutSaving() {
        setWindowAlpha(1.0f);
        super.dismiss();
    }
}
