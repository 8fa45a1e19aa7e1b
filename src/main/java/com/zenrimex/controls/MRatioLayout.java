/*
 * Lays out ratio-sized controls. In onLayout, each RatioControlView child receives this view's
 * current width and height and sizes itself from them. setControls replaces every child with the
 * given list. It routes each control through addView so the control gets an id from allocateId,
 * and it refreshes SensorControl children unless deferred loading was switched on first.
 * invalidate is passed on to every ratio child, and clipping is off so controls can draw past
 * their own bounds. controlList and currentControlID are only stored and returned here.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.joystick.RatioControlView;
import app.joystick.SensorControl;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class MRatioLayout extends ViewGroup {
    /**
     * Holds the list last given to setControls or setControlList, and is null before either call;
     * it is the caller's own list instance, not a copy.
     */
    private ArrayList<RatioControlView> controlList;
    private int currentControlID;
    /**
     * When true, setControls skips refreshSensor, so it must be set before setControls to have any
     * effect.
     */
    private boolean deferredLoad;

    public MRatioLayout(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        // Turning clipping off lets a control draw outside the rectangle its ratio layout gives
        // it.
        setClipChildren(false);
    }

    public MRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
        setClipChildren(false);
    }

    public final void setDeferredLoad(boolean deferredLoad) {
        this.deferredLoad = deferredLoad;
    }

    @Override
    public void addView(View view) {
        Intrinsics.checkNotNullParameter(view, "child");
        // The view is attached first, so it is already a child of this layout when allocateId
        // receives the layout.
        super.addView(view);
        RatioControlView ratioControlView = null;
        if (view instanceof RatioControlView) {
            ratioControlView = (RatioControlView) view;
        }
        // Only RatioControlView children get an id, and only through this single-argument
        // overload; views added through other addView overloads skip allocateId.
        if (ratioControlView != null) {
            ratioControlView.allocateId(this);
        }
    }

    public final boolean isDeferredLoad() {
        return this.deferredLoad;
    }

    public final void addControlToContainer(RatioControlView ratioControlView) {
        Intrinsics.checkNotNullParameter(ratioControlView, "control");
        ViewParent parent = getParent();
        // Passes the control to the parent container's removeControl, and does nothing when the
        // parent is not an MRatioLayoutContainer.
        MRatioLayoutContainer mRatioLayoutContainer = parent instanceof MRatioLayoutContainer ? (MRatioLayoutContainer) parent : null;
        if (mRatioLayoutContainer != null) {
            mRatioLayoutContainer.removeControl(ratioControlView);
        }
    }

    public final ArrayList<RatioControlView> getControlList() {
        return this.controlList;
    }

    public final int getCurrentControlID() {
        return this.currentControlID;
    }

    @Override // android.view.View
    public void invalidate() {
        super.invalidate();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            // Only RatioControlView children are invalidated again here; other children rely on
            // the default redraw alone.
            ViewGroup viewGroup = childAt instanceof RatioControlView ? (RatioControlView) childAt : null;
            if (viewGroup != null) {
                viewGroup.invalidate();
            }
        }
    }

    @Override // android.view.ViewGroup, android.view.View
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children get this view's size, not its position; for example, bounds from 0 to 1080
        // across and 0 to 720 down give every ratio child 1080 and 720.
        int width = right - left;
        int height = bottom - top;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            RatioControlView ratioControlView = childAt instanceof RatioControlView ? (RatioControlView) childAt : null;
            if (ratioControlView != null) {
                ratioControlView.applyRatioLayout(width, height);
            }
        }
    }

    public final void setControlList(ArrayList<RatioControlView> arrayList) {
        // Swaps only the stored reference; the children on screen are left as they are.
        this.controlList = arrayList;
    }

    public final void setControls(ArrayList<RatioControlView> controlList) {
        Intrinsics.checkNotNullParameter(controlList, "controlList");
        // Clears every existing child, including views that are not ratio controls, so the layout
        // ends up holding exactly the new list.
        removeAllViews();
        this.controlList = controlList;
        for (RatioControlView ratioControlView : controlList) {
            Intrinsics.checkNotNullExpressionValue(ratioControlView, "control");
            // Uses the overridden addView so each control is assigned an id before any sensor
            // refresh.
            addView(ratioControlView);
            if (!this.deferredLoad) {
                if (ratioControlView instanceof SensorControl) {
                    ((SensorControl) ratioControlView).refreshSensor();
                }
            }
        }
    }

    public final void setCurrentControlID(int id) {
        this.currentControlID = id;
    }
}
