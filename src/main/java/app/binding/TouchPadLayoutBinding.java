package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import app.connection2.LayoutIds;
import app.connection2.ViewIds;

/**
 * Binds the touch pad editor: five gesture check boxes, the label field, the icon button, the
 * remove button and the sensitivity bar.
 */
public final class TouchPadLayoutBinding {
    private final ScrollView rootView;
    public final CheckBox oneFingerClickCheck;
    public final CheckBox oneFingerMoveCheck;
    public final CheckBox twoFingerRightClickCheck;
    public final CheckBox twoFingerScrollCheck;
    public final CheckBox threeFingerDragCheck;
    public final EditText textInput;
    public final ImageView iconButton;
    public final Button removeButton;
    public final SeekBar sensitivitySeekBar;

    private TouchPadLayoutBinding(ScrollView rootView, CheckBox oneFingerClickCheck, CheckBox oneFingerMoveCheck, CheckBox twoFingerRightClickCheck, CheckBox twoFingerScrollCheck, CheckBox threeFingerDragCheck, EditText textInput, ImageView iconButton, Button removeButton, SeekBar sensitivitySeekBar) {
        this.rootView = rootView;
        this.oneFingerClickCheck = oneFingerClickCheck;
        this.oneFingerMoveCheck = oneFingerMoveCheck;
        this.twoFingerRightClickCheck = twoFingerRightClickCheck;
        this.twoFingerScrollCheck = twoFingerScrollCheck;
        this.threeFingerDragCheck = threeFingerDragCheck;
        this.textInput = textInput;
        this.iconButton = iconButton;
        this.removeButton = removeButton;
        this.sensitivitySeekBar = sensitivitySeekBar;
    }

    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static TouchPadLayoutBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.touch_pad_editor_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Every view is required. The first missing id is named in the NullPointerException.
     */
    @NonNull
    public static TouchPadLayoutBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            id = ViewIds.oneFingerClickCheck;
            CheckBox oneFingerClickCheck = ViewBindings.findChildViewById(rootView, id);
            if (oneFingerClickCheck == null) break missingId;
            id = ViewIds.oneFingerMoveCheck;
            CheckBox oneFingerMoveCheck = ViewBindings.findChildViewById(rootView, id);
            if (oneFingerMoveCheck == null) break missingId;
            id = ViewIds.twoFingerRightClickCheck;
            CheckBox twoFingerRightClickCheck = ViewBindings.findChildViewById(rootView, id);
            if (twoFingerRightClickCheck == null) break missingId;
            id = ViewIds.twoFingerScrollCheck;
            CheckBox twoFingerScrollCheck = ViewBindings.findChildViewById(rootView, id);
            if (twoFingerScrollCheck == null) break missingId;
            id = ViewIds.threeFingerDragCheck;
            CheckBox threeFingerDragCheck = ViewBindings.findChildViewById(rootView, id);
            if (threeFingerDragCheck == null) break missingId;
            id = ViewIds.textInput;
            EditText textInput = ViewBindings.findChildViewById(rootView, id);
            if (textInput == null) break missingId;
            id = ViewIds.icon_button;
            ImageView iconButton = ViewBindings.findChildViewById(rootView, id);
            if (iconButton == null) break missingId;
            id = ViewIds.removeButton;
            Button removeButton = ViewBindings.findChildViewById(rootView, id);
            if (removeButton == null) break missingId;
            id = ViewIds.sensitivitySeekBar;
            SeekBar sensitivitySeekBar = ViewBindings.findChildViewById(rootView, id);
            if (sensitivitySeekBar == null) break missingId;
            return new TouchPadLayoutBinding((ScrollView) rootView, oneFingerClickCheck, oneFingerMoveCheck, twoFingerRightClickCheck, twoFingerScrollCheck, threeFingerDragCheck, textInput, iconButton, removeButton, sensitivitySeekBar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
