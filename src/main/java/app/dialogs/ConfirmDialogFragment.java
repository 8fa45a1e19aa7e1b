/*
 * Shows a confirmation dialog with a title, a hint text, a checkbox and OK and cancel buttons,
 * built through FACTORY. Title and hint travel in the arguments Bundle and are read back in
 * onCreate, while the two listeners live only in fields set by the static setters. onCreateView
 * fills the text views, shows the cancel button only when a cancel listener exists, and wires both
 * buttons to handlers that report the checkbox state. The listeners must therefore be set before
 * the view is created for the cancel button to appear.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import app.connection2.LayoutIds;
import app.connection2.StyleRes;
import app.connection2.ViewIds;
import androidx.appcompat.app.AppCompatDialogFragment;

public final class ConfirmDialogFragment extends AppCompatDialogFragment {

    /**
     * Shown when no argument overrides it; onCreate falls back to the same literal, so a missing
     * key displays the key name itself.
     */
    private String title = "title";
    private String hint = "hint";
    private DialogInterface.OnClickListener okListener;
    private DialogInterface.OnClickListener cancelListener;
    public static final Factory FACTORY = new Factory();

    /**
     * Reports the checkbox state, not a button constant, as the second argument: checked gives 1,
     * unchecked gives 0. Returns silently when no OK listener is set, and never dismisses the
     * dialog itself.
     */
    private static final void handleOkClick(CheckBox checkBox, ConfirmDialogFragment fragment, View it) {
        DialogInterface.OnClickListener listener;
        Dialog dialog;
        int which;
        if (checkBox.isChecked()) {
            listener = fragment.okListener;
            if (listener == null) {
                return;
            }

            dialog = fragment.getDialog();
            which = 1;
        } else {
            listener = fragment.okListener;
            if (listener == null) {
                return;
            }

            dialog = fragment.getDialog();
            which = 0;
        }

        listener.onClick(dialog, which);
    }

    /**
     * Same as the OK handler but for the cancel listener; since the button is hidden when that
     * listener is null, the early return is only reached if the listener is set to null after the
     * view was built.
     */
    private static final void handleCancelClick(CheckBox checkBox, ConfirmDialogFragment fragment, View it) {
        DialogInterface.OnClickListener listener;
        Dialog dialog;
        int which;
        if (checkBox.isChecked()) {
            listener = fragment.cancelListener;
            if (listener == null) {
                return;
            }

            dialog = fragment.getDialog();
            which = 1;
        } else {
            listener = fragment.cancelListener;
            if (listener == null) {
                return;
            }

            dialog = fragment.getDialog();
            which = 0;
        }

        listener.onClick(dialog, which);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is looked up by its own name and that name doubles as the default: with
        // arguments lacking "hint", hint becomes the text "hint".
        Bundle arguments = this.getArguments();
        String value = "title";
        if (arguments != null) {
            String stored = arguments.getString(value);
            if (stored != null) {
                value = stored;
            }
        }
        this.title = value;
        arguments = this.getArguments();
        value = "hint";
        if (arguments != null) {
            String stored = arguments.getString(value);
            if (stored != null) {
                value = stored;
            }
        }

        this.hint = value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.confirmDialog, container, false);
        View found = view.findViewById(ViewIds.dialogTitle);
        View candidate = found instanceof TextView ? found : null;
        TextView textView = (TextView)candidate;
        if (textView != null) {
            textView.setText((CharSequence)this.title);
        }

        found = view.findViewById(ViewIds.dialogHint);
        candidate = found instanceof TextView ? found : null;
        textView = (TextView)candidate;
        if (textView != null) {
            textView.setText((CharSequence)this.hint);
        }

        // Visibility is decided once here, so setting a cancel listener after the view exists does
        // not reveal the button.
        if (this.cancelListener != null) {
            view.findViewById(ViewIds.cancelButton).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(ViewIds.cancelButton).setVisibility(View.GONE);
        }

        // Both click handlers share this checkbox and read its state at click time, not at
        // creation.
        CheckBox checkBox = (CheckBox)view.findViewById(ViewIds.dialogCheckBox);
        ConfirmDialogFragment fragment = this;
        found = view.findViewById(ViewIds.okButton);
        found.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            public final void onClick(View it) {
                ConfirmDialogFragment.handleOkClick(checkBox, fragment, it);
            }
        }));
        found = view.findViewById(ViewIds.cancelButton);
        found.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            public final void onClick(View it) {
                ConfirmDialogFragment.handleCancelClick(checkBox, fragment, it);
            }
        }));
        return view;
    }

    public static final class Factory {
        /**
         * Note the parameter order: cancel listener before OK listener. Style 0 is the normal
         * dialog style, themed by the given resource.
         */
        public final ConfirmDialogFragment newInstance(String title, String hint, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okClickListener) {
            Bundle arguments = new Bundle();
            arguments.putString("title", title);
            arguments.putString("hint", hint);
            ConfirmDialogFragment fragment = new ConfirmDialogFragment();
            fragment.setArguments(arguments);
            fragment.setStyle(0, StyleRes.DialogTheme);
            ConfirmDialogFragment.setOkListener(fragment, okClickListener);
            ConfirmDialogFragment.setCancelListener(fragment, cancelListener);
            return fragment;
        }

        private Factory() {
        }

    }

    public static final void setCancelListener(ConfirmDialogFragment fragment, DialogInterface.OnClickListener listener) {
        fragment.cancelListener = listener;
    }

    public static final void setOkListener(ConfirmDialogFragment fragment, DialogInterface.OnClickListener listener) {
        fragment.okListener = listener;
    }
}
