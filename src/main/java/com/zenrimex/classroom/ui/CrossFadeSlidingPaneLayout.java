/*
 * Lays two stacked views over each other and cross-fades them as the pane slides, while disabling
 * drag gestures so the pane moves only when opened or closed in code. After inflation the first
 * child must be a ViewGroup with exactly two children: its child 0 becomes the secondary view,
 * hidden at start, and its child 1 becomes the primary view. fadeListener sets visibility and
 * alpha on each slide step, and onLayout re-applies the primary's visibility.
 * setPanelSlideListener keeps fadeListener running ahead of any listener a caller sets.
 */
package com.zenrimex.classroom.ui;

import android.content.Context;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class CrossFadeSlidingPaneLayout extends SlidingPaneLayout {

    public CrossFadeSlidingPaneLayout(Context context) {
        super(context);
    }

    public CrossFadeSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrossFadeSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning false here and in onTouchEvent means no touch is intercepted or consumed, so a
     * user cannot drag the pane.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    private View primaryView = null;
    private View secondaryView = null;
    private boolean fadeFlag = false;
    /**
     * The alphas are complementary: at slideOffset 0.25 the primary gets 0.75 and the secondary
     * 0.25. The listener does nothing until onFinishInflate has found both views.
     */
    private SlidingPaneLayout.SimplePanelSlideListener fadeListener = new SlidingPaneLayout.SimplePanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {

            super.onPanelSlide(panel, slideOffset);
            if (primaryView != null && secondaryView != null) {
                primaryView.setVisibility(isOpen() ? GONE : VISIBLE);
                // The secondary view stays visible at any offset other than 0 and is GONE at
                // offset 0.
                secondaryView.setVisibility(slideOffset != 0 ? VISIBLE : GONE);

                primaryView.setAlpha(1 - slideOffset);
                secondaryView.setAlpha(slideOffset);
            }
        }

    };

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (primaryView != null) {
            primaryView.setVisibility(isOpen() ? GONE : VISIBLE);

        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() >= 1) {
            View v = getChildAt(0);
            // Any other structure leaves both views null and installs no fade listener.
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 2) {
                ViewGroup vg = (ViewGroup) v;
                secondaryView = vg.getChildAt(0);
                secondaryView.setVisibility(GONE);
                primaryView = vg.getChildAt(1);
                super.setPanelSlideListener(fadeListener);
            }
        }
    }

    @Override
    public void setPanelSlideListener(final PanelSlideListener listener) {
        if (listener == null) {
            super.setPanelSlideListener(fadeListener);
        } else {
            super.setPanelSlideListener(new PanelSlideListener() {
                @Override
                public void onPanelOpened(View panel) {
                    listener.onPanelOpened(panel);
                }

                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    fadeListener.onPanelSlide(panel, slideOffset);
                    listener.onPanelSlide(panel, slideOffset);
                }

                @Override
                public void onPanelClosed(View panel) {
                    listener.onPanelClosed(panel);
                }
            });
        }
    }
}
