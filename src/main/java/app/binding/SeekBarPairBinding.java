/*
 * Checks that a layout rooted in a ConstraintLayout contains six required child views: two
 * SeekBars, two TextViews and two EditTexts. bind looks them up one after another and throws a
 * NullPointerException naming the first missing one. The instance it returns keeps no references,
 * so the views cannot be reached through it.
 */
package app.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import app.connection2.ViewIds;

public final class SeekBarPairBinding {

    /**
     * Receives every found view but stores none, so the object carries no state.
     */
    private SeekBarPairBinding(ConstraintLayout rootView, @NonNull SeekBar rollSeekBar, @NonNull SeekBar pitchSeekBar, @NonNull TextView rollValueText, @NonNull EditText rollValueEdit, @NonNull TextView pitchValueText, @NonNull EditText pitchValueEdit) {
    }

    @NonNull
    public static SeekBarPairBinding bind(@NonNull View rootView) {
        // id tracks the lookup in progress, so it names the missing view if that lookup fails.
        int id;
        missingId:
        {
            id = ViewIds.rollSeekBar;
            SeekBar rollSeekBar;
            rollSeekBar = ViewBindings.findChildViewById(rootView, id);
            if (rollSeekBar != null) {
                id = ViewIds.pitchSeekBar;
                SeekBar pitchSeekBar;
                pitchSeekBar = ViewBindings.findChildViewById(rootView, id);
                if (pitchSeekBar != null) {
                    id = ViewIds.rollValueText;
                    TextView rollValueText = ViewBindings.findChildViewById(rootView, id);
                    if (rollValueText != null) {
                        id = ViewIds.rollValueEdit;
                        EditText rollValueEdit = ViewBindings.findChildViewById(rootView, id);
                        if (rollValueEdit != null) {
                            id = ViewIds.pitchValueText;
                            TextView pitchValueText = ViewBindings.findChildViewById(rootView, id);
                            if (pitchValueText != null) {
                                id = ViewIds.pitchValueEdit;
                                EditText pitchValueEdit = ViewBindings.findChildViewById(rootView, id);
                                if (pitchValueEdit != null) {
                                    // The cast requires rootView to be a ConstraintLayout,
                                    // otherwise it throws ClassCastException after all six views
                                    // were found.
                                    return new SeekBarPairBinding((ConstraintLayout) rootView, rollSeekBar, pitchSeekBar, rollValueText, rollValueEdit, pitchValueText, pitchValueEdit);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: with both seek bars found but rollValueText absent, id still equals
        // ViewIds.rollValueText, and its resource name ends the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
