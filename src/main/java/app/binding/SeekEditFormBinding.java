/*
 * Verifies that a form rooted in a ConstraintLayout holds six required views: two TextViews, two
 * EditTexts and two SeekBars. bind checks them in a fixed order, stops at the first absent one and
 * reports it through a NullPointerException. The instance it returns holds no view references.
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

public final class SeekEditFormBinding {

    /**
     * Takes the six views but assigns none of them, so the object is empty.
     */
    private SeekEditFormBinding(ConstraintLayout rootView, @NonNull TextView nameText, @NonNull EditText editTextName, @NonNull SeekBar seekBar1, @NonNull SeekBar seekBar2, @NonNull TextView textView5, @NonNull EditText editText) {
    }

    @NonNull
    public static SeekEditFormBinding bind(@NonNull View rootView) {
        // Updated before each lookup, so after a null result it still identifies the view that was
        // not found.
        int id;
        missingId:
        {
            id = ViewIds.nameText;
            TextView nameText;
            nameText = ViewBindings.findChildViewById(rootView, id);
            if (nameText != null) {
                id = ViewIds.editTextName;
                EditText editTextName;
                editTextName = ViewBindings.findChildViewById(rootView, id);
                if (editTextName != null) {
                    id = ViewIds.seekBar1;
                    SeekBar seekBar1;
                    seekBar1 = ViewBindings.findChildViewById(rootView, id);
                    if (seekBar1 != null) {
                        id = ViewIds.seekBar2;
                        SeekBar seekBar2;
                        seekBar2 = ViewBindings.findChildViewById(rootView, id);
                        if (seekBar2 != null) {
                            id = ViewIds.textView5;
                            TextView textView5 = ViewBindings.findChildViewById(rootView, id);
                            if (textView5 != null) {
                                id = ViewIds.editText;
                                EditText editText;
                                editText = ViewBindings.findChildViewById(rootView, id);
                                if (editText != null) {
                                    // Reached only when all six lookups succeed. The cast then
                                    // requires the root to be a ConstraintLayout.
                                    return new SeekEditFormBinding((ConstraintLayout) rootView, nameText, editTextName, seekBar1, seekBar2, textView5, editText);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if nameText and editTextName exist but seekBar1 does not, id is
        // ViewIds.seekBar1, and the message names that resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
