/*
 * Holds a named group of ratio controls with a fixed integer index. The name can be replaced
 * later, but the list and index stay as set in the constructor. The list passed in is stored as
 * is, so the caller and getControls share that same list.
 */
package app.joystick;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class ControlGroup {
    private final ArrayList<RatioControlView> controls;
    private final int index;
    private String name;

    public ControlGroup(String name, ArrayList<RatioControlView> controlList, int index) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(controlList, "controlList");
        this.name = name;
        this.controls = controlList;
        this.index = index;
    }

    public final ArrayList<RatioControlView> getControls() {
        return this.controls;
    }

    public final String getName() {
        return this.name;
    }

    public final int getIndex() {
        return this.index;
    }

    /**
     * Rejects null just as the constructor does, so the name is never null.
     */
    public final void setName(String name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        this.name = name;
    }
}
