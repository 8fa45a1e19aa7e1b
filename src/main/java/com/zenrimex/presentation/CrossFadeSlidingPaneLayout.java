/*
 * Extends b_2 to cross-fade two views held inside its first child as a panel slides. It returns
 * false from both touch methods, so it neither intercepts nor consumes touches. onFinishInflate
 * takes the two views only when the first child is a ViewGroup with exactly two children, hides
 * the fade-in view, and installs fadeListener; if the views were not found, that listener returns
 * early. setPanelSlideListener wraps a caller's f_2 so that fadeListener still runs first on every
 * a(...) call. onLayout re-applies the fade-out view's visibility from l() after each layout.
 */
package com.zenrimex.presentation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import e3.b_2;

public class CrossFadeSlidingPaneLayout extends b_2 {
    private View fadeOutView = null;
    private View fadeInView = null;
    private h_2 fadeListener;

    public CrossFadeSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Calls super.a first, then applies visibility and alpha to the two views.
        fadeListener = new h_2() {
            @Override
            public void a(View panel, float slideOffset) {
                super.a(panel, slideOffset);

                // Until onFinishInflate has found both views, slides change nothing.
                if (fadeOutView == null || fadeInView == null) return;

                if (l()) {
                    fadeOutView.setVisibility(GONE);
                } else {
                    fadeOutView.setVisibility(VISIBLE);
                }

                // The fade-in view shows at any nonzero offset and hides at exactly 0; at offset
                // 0.25 the fade-out view gets alpha 0.75 and the fade-in view gets alpha 0.25.
                if (slideOffset != 0) {
                    fadeInView.setVisibility(VISIBLE);
                } else {
                    fadeInView.setVisibility(GONE);
                }

                fadeOutView.setAlpha(1.0f - slideOffset);
                fadeInView.setAlpha(slideOffset);
            }
        };
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() < 1) return;
        View view0 = getChildAt(0);
        if (!(view0 instanceof ViewGroup)) return;
        ViewGroup grandGroup = (ViewGroup) view0;
        if (grandGroup.getChildCount() != 2) return;
        // Child 0 is the view faded in and child 1 the view faded out; the fade-in view starts
        // hidden.
        fadeInView = grandGroup.getChildAt(0);
        fadeInView.setVisibility(GONE);
        fadeOutView = grandGroup.getChildAt(1);
        // Calls super directly so the wrapping override below is bypassed for the built-in
        // listener.
        super.setPanelSlideListener(fadeListener);
    }

    //disable drawer by touching
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void setPanelSlideListener(final f_2 listener) {
        // A null listener restores fadeListener alone rather than clearing the slide listener.
        if (listener == null) {
            super.setPanelSlideListener(fadeListener);
        } else {
            super.setPanelSlideListener(new f_2() {
                @Override
                public void a(View panel, float slideOffset) {
                    // fadeListener runs before the caller's a(...); b and c are forwarded only to
                    // the caller.
                    fadeListener.a(panel, slideOffset);
                    listener.a(panel, slideOffset);
                }

                @Override
                public void b(View panel) {
                    listener.b(panel);
                }

                @Override
                public void c(View panel) {
                    listener.c(panel);
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Stays null when the child-structure checks in onFinishInflate did not pass.
        if (fadeOutView != null) {
            if (l()) {
                fadeOutView.setVisibility(GONE);
            } else {
                fadeOutView.setVisibility(VISIBLE);
            }
        }
    }

}
