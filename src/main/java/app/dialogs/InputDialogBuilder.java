/*
 * Builds a dialog that either shows a message or asks for one line of input, with a title and
 * positive and negative buttons. The constructor and setters store texts and listeners; create
 * inflates the layout, keeps it in a field and wires the buttons. getInputText reads the edit
 * field of the most recently created dialog, so it only returns text after create.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.connection2.LayoutIds;
import app.connection2.StyleRes;
import app.connection2.ViewIds;

/**
 *
 * Dialogue affichant soit un message, soit un champ de saisie
 *
 */
public class InputDialogBuilder {
    private String title;
    private String hint;
    private String positiveText;
    private String negativeText;
    private Context context;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private View view;
    private boolean messageOnly;

    public InputDialogBuilder(
            Context context, int title, String hint, boolean messageOnly){
        this.context = context;
        // The title resource is resolved to text here; setTitle can later replace it with plain
        // text.
        this.title = (String) context.getText(title);
        this.hint = hint;
        this.messageOnly = messageOnly;
    }

    /**
     * Reads the live text at call time, for example inside a positive listener; null before
     * create. In message-only mode the collapsed field still exists and returns whatever it holds.
     */
    public String getInputText(){
        return view != null
                ? ((EditText)view.findViewById(ViewIds.inputText)).getText().toString()
                : null;
    }

    /**
     * Only affects dialogs created after this call.
     */
    public void setTitle(String title){
        this.title = title;
    }

    @SuppressWarnings("deprecation")
    public CustomDialog create() {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final CustomDialog dialog = new CustomDialog(context, StyleRes.DialogTheme);

        view = inflater.inflate(LayoutIds.inputDialog, null);

        dialog.addContentView(view, new ViewGroup.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));

        ((TextView)view.findViewById(ViewIds.inputTitle)).setText(this.title);

        //positive button
        ((Button)view.findViewById(ViewIds.inputPositiveButton)).setText(positiveText);
        // Button text is set even when the matching setter was never called, in which case it is
        // null; a click handler is attached only when a listener exists, and clicks do not dismiss
        // the dialog here.
        if(positiveListener != null){
            view.findViewById(ViewIds.inputPositiveButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
            );
        }

        //negative button
        ((Button)view.findViewById(ViewIds.inputNegativeButton)).setText(negativeText);
        if(negativeListener != null){
            view.findViewById(ViewIds.inputNegativeButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
            );
        }

        //input/message
        TextView messageView = (TextView)view.findViewById(ViewIds.inputMessage);
        EditText inputView = (EditText)view.findViewById(ViewIds.inputText);

        inputView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }

        });

        // Both views stay in the layout and the unused one is collapsed by forcing its height to
        // 0. In input mode the hint becomes real editable text, not a placeholder, so getInputText
        // returns it unchanged if the user types nothing.
        if(messageOnly){
            inputView.getLayoutParams().height = 0;
            messageView.setText(hint);
        }else{
            messageView.getLayoutParams().height = 0;
            inputView.setText(hint);
        }

        dialog.setContentView(view);
        return dialog;
    }

    /**
     * The text resource is resolved now and the listener is attached only in create, so call this
     * before create.
     */
    public InputDialogBuilder setNegativeButton(
            int negativeButtonText,
            DialogInterface.OnClickListener listener)
    {
        this.negativeText = (String) this.context.getText(negativeButtonText);
        this.negativeListener = listener;
        return this;
    }

    public InputDialogBuilder setPositiveButton(
            int positiveButtonText,
            DialogInterface.OnClickListener listener)
    {
        this.positiveText =
                (String) this.context.getText(positiveButtonText);
        this.positiveListener = listener;
        return this;
    }
}
