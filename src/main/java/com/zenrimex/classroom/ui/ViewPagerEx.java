/*
 * A ViewPager whose swiping can be switched off and that reports taps to a separate click
 * listener. When pageEnabled is false it neither intercepts nor handles touches, so they go to the
 * child views.
 */
package com.zenrimex.classroom.ui;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerEx extends ViewPager {

    private boolean pageEnabled = true;
    private float downX, downY;
    private OnClickListener clickListener;

    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pageEnabled && super.onInterceptTouchEvent(ev);
    }

    public void setOnClickListenerEx(OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pageEnabled) {
            boolean ret = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    //判断X,Y方向是否手指已经移动了
                    if((event.getEventTime()-event.getDownTime()<90)||
                            (Math.abs(event.getX()-downX)<10)&&(Math.abs(event.getY()-downY)<10)){
                        // Because || binds looser than &&, a tap is an UP within 90 ms of DOWN, or
                        // one that moved under 10 px on both axes. An 80 ms swipe of 30 px still
                        // counts. The listener receives null as its view.
                        if (clickListener != null) clickListener.onClick(null);
                    }
                    break;
            }
            // The event still goes to the pager after a click, so paging runs as usual.
            ret = super.onTouchEvent(event);
            return ret;
        } else {
            return false;
        }
    }

    public void setPageEnable(boolean pageEnable) {
        this.pageEnabled = pageEnable;
    }

    @Override
    public void setOffscreenPageLimit(int limit) {
        super.setOffscreenPageLimit(limit);
    }
}
