/*
 * A ListView whose pull-down header is hidden by a negative top padding equal to its measured
 * height. onScroll records whether the first row is on screen, and only then does onTouchEvent
 * measure the drag from startY. The drag moves state through DONE, PULL_TO_REFRESH and
 * RELEASE_TO_REFRESH, and release turns RELEASE_TO_REFRESH into REFRESHING. updateHeaderState
 * shows the text or progress bar for each state. Entering REFRESHING calls the listener's
 * onRefresh, and the owner must call hideHeader to get back to DONE; drags are ignored while in
 * REFRESHING or LOADING.
 */
package com.calnefen.controler.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calnefen.controler.R;

/**
 * 可以下拉刷新的ListView
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    private static final int RELEASE_TO_REFRESH = 0; //松开刷新的状态
    private static final int PULL_TO_REFRESH = 1; //下拉刷新的状态
    private static final int REFRESHING = 2; //正在刷新的状态
    private static final int DONE = 3; //初始的状态
    private static final int LOADING = 4; //正在加载的状态

    private View contentLayout;
    private LinearLayout headerLayout;
    private TextView tipsText;
    private View progressBar;

    private RotateAnimation rotateUp;
    private RotateAnimation rotateDown;
    private LayoutInflater inflater;
    private int headerHeight;
    /**
     * Always one of the five constants above; it starts as DONE.
     */
    private int state;
    /**
     * Also forced to true by setOnRefreshListener, so a pull works before any scroll callback has
     * arrived.
     */
    private boolean atTop;//是否在顶部
    /**
     * Set on reaching RELEASE_TO_REFRESH, cleared on release and read once by updateHeaderState for
     * PULL_TO_REFRESH.
     */
    private boolean readyToRefresh;//准备刷新
    private OnRefreshListener refreshListener;
    /**
     * The first DOWN or MOVE seen at the top records startY; UP at the top resets touching so the
     * next gesture starts fresh.
     */
    private boolean touching;
    private int startY;

    public XListView(Context context) {
        super(context);
        initView(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context c) {
        setCacheColorHint(c.getResources().getColor(R.color.transparent));
        inflater = LayoutInflater.from(c);
        headerLayout = (LinearLayout) inflater.inflate(R.layout.list_header, null);
        tipsText = (TextView) headerLayout.findViewById(R.id.lvHeaderTipsTv);
        progressBar = headerLayout.findViewById(R.id.lvHeaderProgressBar);
        contentLayout = headerLayout.findViewById(R.id.head_contentLayout);

        //计算headerLayout的宽高
        measureView(headerLayout);
        // The header's natural height, which is both its hidden offset and the pull distance
        // needed to arm a refresh.
        headerHeight = headerLayout.getMeasuredHeight();
        //用负的padding隐藏headerLayout
        headerLayout.setPadding(0, -1 * headerHeight, 0, 0);
        //重新刷新UI界面
        headerLayout.invalidate();
        //addHeaderView:就把我们的linearLayout 添加到了listView中,此时就处于ListView的上方
        addHeaderView(headerLayout, null, false);

        //初始化逻辑
        setOnScrollListener(this);
        rotateUp = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUp.setInterpolator(new LinearInterpolator());
        rotateUp.setDuration(250);
        rotateUp.setFillAfter(true);


        rotateDown = new RotateAnimation(-180f, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDown.setInterpolator(new LinearInterpolator());
        rotateDown.setDuration(200);
        rotateDown.setFillAfter(true);

        state = DONE;
        atTop = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Position 0 is the header row itself, so atTop holds whenever the header row is even
        // partly on screen.
        if (firstVisibleItem == 0) {
            atTop = true;
        } else {
            atTop = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A DOWN starts a new gesture, even when the last release came away from the top.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touching = false;
        }
        // Pull handling runs only at the top, and the event always goes on to super, so normal
        // scrolling still works.
        if (atTop) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!touching) {
                        touching = true;
                        startY = (int) ev.getY();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    int moveY = (int) ev.getY();
                    if (!touching) {
                        touching = true;
                        startY = moveY;
                    }
                    if (state != REFRESHING && touching && state != LOADING) {
                        // From RELEASE_TO_REFRESH, dragging back under the threshold returns to
                        // PULL_TO_REFRESH and dragging to or above the start returns to DONE;
                        // setSelection(0) keeps the list pinned to the header while it grows.
                        if (state == RELEASE_TO_REFRESH) {
                            setSelection(0);
                            //移动的距离除以3得到header露出的高度，超过header高度才可以刷新
                            if ((moveY - startY) / 3 < headerHeight && moveY - startY > 0) {
                                //PULL_TO_REFRESH下拉刷新 向下拉动逻辑
                                state = PULL_TO_REFRESH;
                                updateHeaderState();
                            }
                            //往上推回
                            else if (moveY - startY <= 0) {
                                //头部什么都不显示
                                state = DONE;
                                updateHeaderState();

                            }
                        }
                        // The checks run one after another on the same event, so state can change
                        // more than once per MOVE.
                        if (state == PULL_TO_REFRESH) {
                            setSelection(0);
                            //可以刷新
                            if ((moveY - startY) / 3 >= headerHeight) {
                                //释放刷新
                                state = RELEASE_TO_REFRESH;
                                readyToRefresh = true;
                                updateHeaderState();
                            }
                            //推回后还原
                            else if (moveY - startY <= 0) {
                                state = DONE;
                                updateHeaderState();

                            }

                        }
                        // A downward drag out of DONE always enters PULL_TO_REFRESH first.
                        if (state == DONE && moveY - startY > 0) {
                            state = PULL_TO_REFRESH;
                            updateHeaderState();
                        }
                        //从上往下拖动的逻辑
                        if (state == PULL_TO_REFRESH) {
                            // The header shows a third of the finger's travel; with a 60 px
                            // header, a 120 px drag gives padding -60 + 40 = -20, and a 180 px
                            // drag reaches 60 and arms RELEASE_TO_REFRESH at padding 0.
                            headerLayout.setPadding(0, -1 * headerHeight + (moveY - startY) / 3, 0, 0);
                        }
                        //告诉他我现在准备刷新了
                        if (state == RELEASE_TO_REFRESH) {
                            // In RELEASE_TO_REFRESH the padding may go above 0, pushing the
                            // header further down than its own height.
                            headerLayout.setPadding(0, (moveY - startY) / 3 - headerHeight, 0, 0);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Releasing before the threshold collapses the header; releasing when armed
                    // pins it open with the progress bar and calls the listener.
                    if (state != REFRESHING && state != LOADING) {
                        if (state == PULL_TO_REFRESH) {
                            state = DONE;
                            updateHeaderState();
                        }

                        if (state == RELEASE_TO_REFRESH) {
                            state = REFRESHING;
                            updateHeaderState();
                            notifyRefresh();
                        }

                    }
                    touching = false;
                    readyToRefresh = false;
                    break;
                default:
                    break;
            }
        }

        return super.onTouchEvent(ev);
    }


    /**
     * Only REFRESHING and DONE set the padding here; in the two drag states onTouchEvent sets it
     * from the finger position.
     */
    private void updateHeaderState() {
        switch (state) {

            case RELEASE_TO_REFRESH:
                progressBar.setVisibility(View.GONE);
                tipsText.setVisibility(View.VISIBLE);
                tipsText.setText(R.string.pull_to_start);
                break;

            case PULL_TO_REFRESH:
                progressBar.setVisibility(View.GONE);
                tipsText.setVisibility(View.VISIBLE);
                if (readyToRefresh) {
                    readyToRefresh = false;
                    tipsText.setText(R.string.pull_to_load_new_devices);
                } else {
                    tipsText.setText(R.string.pull_to_load_new_devices);
                }
                break;
            case REFRESHING:
                headerLayout.setPadding(0, 0, 0, 0);
                progressBar.setVisibility(View.VISIBLE);
                tipsText.setVisibility(View.GONE);
                break;
            case DONE:
                headerLayout.setPadding(0, -1 * headerHeight, 0, 0);
                progressBar.setVisibility(View.GONE);
                tipsText.setVisibility(View.VISIBLE);
                tipsText.setText(R.string.pull_to_load_new_devices);
                break;
            default:
                break;
        }
    }

    /**
     * Measures the header before it has a parent; a positive fixed height is measured exactly,
     * otherwise UNSPECIFIED lets it take its natural height.
     */
    private void measureView(View v) {

        ViewGroup.LayoutParams p = v.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int width = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int height = p.height;
        int childHeightSpec;
        if (height > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            //尺寸不明确
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        v.measure(width, childHeightSpec);
    }

    /**
     * Besides storing the listener, this marks the list as at the top.
     */
    public void setOnRefreshListener(OnRefreshListener refreshListener) {

        this.refreshListener = refreshListener;
        atTop = true;
    }

    /**
     * onRefresh is the only callback, and it runs when a release starts a refresh.
     */
    public interface OnRefreshListener {
        //当刷新的时候干啥
        void onRefresh();
    }

    /**
     * 隐藏header
     */
    public void hideHeader() {
        // The owner calls this when its refresh is done, to collapse the header and allow drags
        // again.
        state = DONE;
        updateHeaderState();
    }

    /**
     * 刷新通知
     */
    private void notifyRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * 显示加载View
     */
    public void showLoading() {
        // Shows the progress header without a drag; drags are ignored until hideHeader is called.
        state = REFRESHING;
        updateHeaderState();
    }
}
