/*
 * Defines a joystick control tied to a hardware key: PhysicalButton holds a key code plus lists of
 * inputs for key press and release, starts hidden, and writes itself to XML. A list dialog shows
 * the buttons held by an MRatioLayoutContainer, and its add, edit and remove actions keep that
 * list, the MRatioLayout's child views and its control list in step. Add and edit open an editor
 * dialog that captures non-Back key presses as the key code, checks the button on Save, and hands
 * it to an EditListener. The listener's true result closes the editor and false keeps it open.
 * KeyLabels turns key codes into display text for both dialogs.
 */
package app.joystick;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.controls.MRatioLayoutContainer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import app.connection2.LayoutIds;
import app.connection2.StringIds;
import app.connection2.StyleRes;
import app.connection2.ViewIds;
import app.gamepad.BaseInput;
import base.BaseDialogFragment;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * A control known by the hardware key code it answers to rather than by anything drawn on screen;
 * it is GONE from construction, and the dialogs below set its key code and input lists.
 */
public final class PhysicalButton extends RatioControlView implements RatioControlView.ButtonConfig {
    /**
     * Shared helper that keeps no state; both dialogs pass it to KeyLabels.labelFor when showing a
     * key code.
     */
    public static final KeyLabels keyLabels = new KeyLabels(null);
    private String script;
    /**
     * Inputs for the key going down and for it coming up; both start empty, and the editor refuses
     * to save while either is empty.
     */
    private List<BaseInput> downInputs;
    private List<BaseInput> upInputs;
    /**
     * Defaults to KEYCODE_VOLUME_DOWN, so a new button already has a usable key and can collide
     * with an existing volume-down button in the list dialog's duplicate checks.
     */
    private int keyCode;

    public PhysicalButton(Context context) {
        super(context);
        this.downInputs = new ArrayList();
        this.upInputs = new ArrayList();
        this.keyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
        // Kept out of layout and drawing; the button still becomes a child of the MRatioLayout
        // when the list dialog adds it.
        setVisibility(GONE);
    }

    @Override
    public String getScript() {
        return this.script;
    }

    @Override
    public void setScript(String script) {
        this.script = script;
    }

    @Override
    public List<BaseInput> getDownInputs() {
        return this.downInputs;
    }

    /**
     * Stores the given list object itself, so after the list dialog's edit flow passes lists
     * through this setter and setUpInputs, two buttons can hold the same list object.
     */
    public void setDownInputs(List<BaseInput> downInputs) {
        Intrinsics.checkNotNullParameter(downInputs, "<set-?>");
        this.downInputs = downInputs;
    }

    @Override
    public List<BaseInput> getUpInputs() {
        return this.upInputs;
    }

    public void setUpInputs(List<BaseInput> upInputs) {
        Intrinsics.checkNotNullParameter(upInputs, "<set-?>");
        this.upInputs = upInputs;
    }

    public final int getKeyCode() {
        return this.keyCode;
    }

    /**
     * No range check here; any int is stored, and the editor rejects only KEYCODE_UNKNOWN, and
     * only at save time.
     */
    public final void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }


    /**
     * Writes one physicalButton element holding keyCode text, then downInputs and upInputs
     * wrappers in which each BaseInput writes its own XML. A default button gives physicalButton >
     * keyCode 25, downInputs, upInputs. All tags use the empty namespace. An IOException from the
     * serializer stops the method partway with tags left open and reaches the caller.
     */
    @Override
    public void saveToXml(File savePath, XmlSerializer xmlSerializer)
            throws IOException {
        Intrinsics.checkNotNullParameter(savePath, "savePath");
        Intrinsics.checkNotNullParameter(xmlSerializer, "xmlSerializer");

        Log.e("ds", "physical button serial begin");
        xmlSerializer.startTag("", "physicalButton");

        xmlSerializer.startTag("", "keyCode");
        xmlSerializer.text(String.valueOf(this.keyCode));
        xmlSerializer.endTag("", "keyCode");

        // An empty input list still produces its wrapper tag, just with no children, so both
        // wrappers are always present.
        xmlSerializer.startTag("", "downInputs");
        Iterator it = getDownInputs().iterator();
        while (it.hasNext()) {
            ((BaseInput) it.next()).writeTo(xmlSerializer);
        }
        xmlSerializer.endTag("", "downInputs");

        xmlSerializer.startTag("", "upInputs");
        Iterator it2 = getUpInputs().iterator();
        while (it2.hasNext()) {
            ((BaseInput) it2.next()).writeTo(xmlSerializer);
        }
        xmlSerializer.endTag("", "upInputs");

        xmlSerializer.endTag("", "physicalButton");
        Log.e("ds", "physical button serial end");
    }


    /**
     * Holder for the key-label lookup; it has no fields, so the single shared keyLabels instance
     * serves every caller.
     */
    public static final class KeyLabels {
        private KeyLabels() {
        }

        /**
         * The marker argument is ignored; this public constructor just delegates to the private
         * one so the outer class can create keyLabels.
         */
        public KeyLabels(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /**
         * Static entry point that forwards to resolveLabel on the given instance; the editor title
         * and each list row use it.
         */
        public static final String labelFor(KeyLabels labels, Context context, int keyCode) {
            return labels.resolveLabel(context, keyCode);
        }


        // Falls back to the "unknown" text when the key code has no name.
        private final String resolveLabel(Context context, int keyCode) {
            // keyCodeToString gives the KeyEvent constant name, for example 25 gives
            // KEYCODE_VOLUME_DOWN.
            String keyCodeToString = KeyEvent.keyCodeToString(keyCode);
            if (keyCodeToString == null) {
                keyCodeToString = context.getString(StringIds.unknown);
                Intrinsics.checkNotNullExpressionValue(keyCodeToString, "context.getString(R.string.unknown)");
            }
            return keyCodeToString;
        }
    }

    /**
     * Dialog fragment that edits one PhysicalButton in place. It captures key presses into the
     * button, shows the current key in the name view, and on Save checks the button before handing
     * it to the EditListener. The button and listener live only in fields set by the factory,
     * which is why each callback null-checks them.
     */
    public static final class PhysicalButtonEditorFragment extends RatioControlView.ControlSettingsDialog {
        /**
         * Shared factory; the list dialog builds its editors through factory.create.
         */
        public static final EditorFragmentFactory factory = new EditorFragmentFactory(null);
        private PhysicalButton physicalButton;
        private EditListener editListener;

        public final static class EditorFragmentFactory {
            private EditorFragmentFactory() {
            }

            public EditorFragmentFactory(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }

            /**
             * Builds the editor with an empty argument bundle and the shared dialog style. A null
             * source is replaced by a fresh PhysicalButton, so the editor has a button to write
             * into. The listener must be non-null, and the context is used only to build that
             * fresh button.
             */
            public final PhysicalButtonEditorFragment create(Context ctx, PhysicalButton source, EditListener listener) {
                Intrinsics.checkNotNullParameter(ctx, "context");
                Intrinsics.checkNotNullParameter(listener, "editListener");
                Bundle args = new Bundle();

                PhysicalButtonEditorFragment fragment = new PhysicalButtonEditorFragment();
                fragment.setArguments(args);
                fragment.setStyle(0, StyleRes.dialogStyle);
                PhysicalButton button =  source == null ? new PhysicalButton(ctx) : source;
                fragment.setPhysicalButton(button);
                fragment.setEditListener(listener);
                return fragment;
            }
        }

        // Any key except Back is captured as the button's key code.
        private final boolean onKey(PhysicalButtonEditorFragment fragment,
                                    DialogInterface dialog,
                                    int keyCode,
                                    KeyEvent event) {
            Intrinsics.checkNotNullParameter(fragment, "fragment");
            // Returning true consumes every non-Back event, both down and up, so the dialog does
            // nothing else with them; only ACTION_DOWN writes the code, so one press writes once.
            // Back returns false and is left to the dialog's default handling, which cancels it.
            if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && fragment.getContext() != null) {
                    PhysicalButton physicalButton = fragment.getPhysicalButton();
                    if (physicalButton != null) {
                        // The listener's keyCode argument is the same value as event.getKeyCode()
                        // for this event.
                        physicalButton.setKeyCode(keyCode);
                        fragment.refreshTitle();
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Closes the editor without calling the listener; a key code already captured stays on the
         * editor's button object, which for both add and edit is a new button rather than a listed
         * one.
         */
        private final void onCancel(PhysicalButtonEditorFragment fragment,
                                    View source) {
            Intrinsics.checkNotNullParameter(fragment, "fragment");
            fragment.dismiss();
        }

        private final void onSave(PhysicalButtonEditorFragment fragment,
                                  View source) {
            Intrinsics.checkNotNullParameter(fragment, "fragment");
            // The activity is needed for the toasts; without it the click is ignored and the
            // editor stays open.
            Context ctx = fragment.getActivity();
            if (ctx == null) return;
            EditListener listener = fragment.getEditListener();
            // With no listener or no button there is nothing to save into, so dismiss is called without
            // any checks.
            if (listener == null) {
                fragment.dismiss();
                return;
            }
            PhysicalButton physicalButton = fragment.getPhysicalButton();
            if (physicalButton == null) {
                fragment.dismiss();
                return;
            }
            // KEYCODE_UNKNOWN is 0. The checks run in this order, so a button failing both the key
            // check and the input check shows only the key-code toast, and in both cases the
            // editor stays open for another try.
            if (physicalButton.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
                Toast.makeText(ctx, StringIds.keyCodeNotSet, Toast.LENGTH_LONG).show();
                return;
            }
            // Both lists need at least one input; for example a button with one down input and no
            // up input is refused.
            if (physicalButton.getDownInputs().isEmpty()
                    || physicalButton.getUpInputs().isEmpty()) {
                Toast.makeText(ctx, StringIds.inputsEmpty, Toast.LENGTH_LONG).show();
                return;
            }
            // dismiss is called only when the listener accepts the button. A listener returning false
            // keeps the editor as is, for example after a duplicate key-code toast.
            if (listener.onEdit(physicalButton)) {
                fragment.dismiss();
            }
        }

        /**
         * This returns quietly until the view exists. onViewCreated calls it at its end so the initial key
         * code shows, and onKey calls it after each captured key.
         */
        private final void refreshTitle() {
            Context ctx = getActivity();
            if (ctx == null) return;
            View root = this.getView();
            if (root == null) return;
            PhysicalButton physicalButton = this.physicalButton;
            if (physicalButton == null) return;
            // The name view shows the key label, such as KEYCODE_VOLUME_DOWN for a new button with
            // the default key.
            View name = root.findViewById(ViewIds.name);
            Intrinsics.checkNotNullExpressionValue(name, "v.findViewById(R.id.name)");
            ((TextView) name).setText(KeyLabels.labelFor(PhysicalButton.keyLabels, ctx,
                    physicalButton.getKeyCode()));
        }

        public final PhysicalButton getPhysicalButton() {
            return physicalButton;
        }

        public final EditListener getEditListener() {
            return editListener;
        }

        public final void setPhysicalButton(PhysicalButton physicalButton) {
            this.physicalButton = physicalButton;
        }

        public final void setEditListener(EditListener editListener) {
            this.editListener = editListener;
        }

        /**
         * The key listener sits on the dialog rather than on a view, so it sees key presses
         * whichever view has focus; when getDialog() is null no listener is set and keys are not
         * captured.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.setOnKeyListener((dialogInterface, keyCode, event) ->
                        onKey(this, dialogInterface, keyCode, event));
            }
        }

        /**
         * Fills the editor from the button when one is set, wires Cancel and Save, then refreshes
         * the title last so it shows the key code the button already has.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            Intrinsics.checkNotNullParameter(view, "view");
            super.onViewCreated(view, savedInstanceState);

            PhysicalButton physicalButton = this.physicalButton;
            if (physicalButton != null) {
                setupButtonConfig(view, physicalButton);
            }

            Button cancelButton = (Button) view.findViewById(ViewIds.cancel);
            cancelButton.setOnClickListener((clicked) ->
                onCancel(this, clicked)
            );
            Button saveButton = (Button) view.findViewById(ViewIds.save);
            saveButton.setOnClickListener((clicked) ->
                onSave(this, clicked)
            );

            this.refreshTitle();
        }

        /**
         * Inflates the editor layout, which must contain the name, cancel and save views looked up
         * later.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            Intrinsics.checkNotNullParameter(inflater, "inflater");
            return inflater.inflate(LayoutIds.physicalButtonEditor, parent, false);
        }

        /**
         * Called on Save after the editor's own checks pass; a true result closes the editor,
         * false keeps it open.
         */
        public interface EditListener {
            boolean onEdit(PhysicalButton button);
        }
    }


    /**
     * Dialog that lists the PhysicalButtons of an MRatioLayoutContainer by key label, with an add
     * button, tap-to-edit rows and a remove icon on each row.
     */
    public static final class PhysicalButtonListFragment extends BaseDialogFragment {
        public static final ListFragmentFactory factory = new ListFragmentFactory(null);
        private MRatioLayoutContainer container;
        private RecyclerView recyclerView;
        /**
         * Replaced in the factory by the list the container returns, when it returns one, so adds
         * and removes here act on that list object; otherwise it stays a private empty list.
         */
        private ArrayList<PhysicalButton> physicalButtons;
        /**
         * Null until onViewCreated runs; the editor callbacks check it before notifying.
         */
        private ButtonAdapter adapter;

        public PhysicalButtonListFragment() {
            this.physicalButtons = new ArrayList();
        }

        public static final class ListFragmentFactory {
            private ListFragmentFactory() {
            }

            public ListFragmentFactory(DefaultConstructorMarker constructorMarker) {
                this();
            }

            /**
             * The container is stored first and then its button list is read; a null list from the
             * container leaves the fragment's own empty list in place.
             */
            public final PhysicalButtonListFragment create(MRatioLayoutContainer mRatioLayoutContainer) {
                Intrinsics.checkNotNullParameter(mRatioLayoutContainer, "mRatioLayoutContainer");
                Bundle args = new Bundle();
                PhysicalButtonListFragment fragment = new PhysicalButtonListFragment();
                fragment.setArguments(args);
                fragment.setStyle(0, StyleRes.dialogStyle);
                fragment.setContainer(mRatioLayoutContainer);
                MRatioLayoutContainer container = fragment.getContainer();
                if (container != null) {
                    ArrayList<PhysicalButton> mPhysicalButtonList = container.getMPhysicalButtonList();
                    if (mPhysicalButtonList != null) {
                        fragment.physicalButtons = mPhysicalButtonList;
                    }
                }
                return fragment;
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            Intrinsics.checkNotNullParameter(view, "view");
            super.onViewCreated(view, savedInstanceState);
            // Without an activity nothing is wired, so the add button does nothing and no rows are
            // shown.
            final FragmentActivity act = getActivity();
            if (act == null) return;

            ImageButton addButton = (ImageButton) view.findViewById(ViewIds.add);
            addButton.setOnClickListener((clicked) ->
                    onAddClicked(act, this, clicked));

            this.recyclerView = (RecyclerView) view.findViewById(ViewIds.list);

            RecyclerView rc = this.recyclerView;
            if (rc != null) {
                rc.setLayoutManager(new LinearLayoutManager(act));
            }

            // The adapter reads physicalButtons from the fragment directly, so no data is passed
            // to it.
            ButtonAdapter buttonAdapter = new ButtonAdapter();
            this.adapter = buttonAdapter;

            rc = this.recyclerView;
            if (rc != null) {
                rc.setAdapter(buttonAdapter);
            }
        }

        /**
         * Opens the editor on a fresh button. On accept, the listener rejects a key code already
         * used by any listed button; otherwise it appends the button to the list, adds it as a
         * child of the MRatioLayout and to that layout's control list, and announces the new last
         * row.
         */
        private final void onAddClicked(FragmentActivity act, PhysicalButtonListFragment fragment, View source) {
            Intrinsics.checkNotNullParameter(act, "act");
            Intrinsics.checkNotNullParameter(fragment, "fragment");
            PhysicalButtonEditorFragment editor = PhysicalButtonEditorFragment.factory.create(act,
                    new PhysicalButton(act),
                    new PhysicalButtonEditorFragment.EditListener() {
                        @Override
                        public boolean onEdit(PhysicalButton button) {
                            Intrinsics.checkNotNullParameter(button, "physicalButton");
                            // the key code should not be the same
                            for (PhysicalButton pbtn : fragment.physicalButtons) {
                                // Example: with buttons for 24 and 25 listed, a new button left at
                                // the default 25 shows the key-in-use toast and the editor stays
                                // open.
                                if (pbtn.getKeyCode() == button.getKeyCode()) {
                                    Toast.makeText(act, StringIds.keyCodeInUse, Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            }

                            // The list grows before the notify call, so size() - 1 is the new
                            // row's index: with three buttons after the add, position 2 is
                            // notified.
                            fragment.physicalButtons.add(button);

                            // Each layout step checks the container, layout and control list for
                            // null and quietly skips that step when one is missing; the list entry
                            // is kept either way.
                            MRatioLayoutContainer container = fragment.getContainer();
                            if (container != null) {
                                MRatioLayout mRatioLayout = container.getMRatioLayout();
                                if (mRatioLayout != null) {
                                    mRatioLayout.addView(button);
                                }
                            }

                            MRatioLayoutContainer mrlc = fragment.getContainer();
                            if (mrlc != null) {
                                MRatioLayout mRatioLayout = mrlc.getMRatioLayout();
                                if (mRatioLayout != null) {
                                    ArrayList<RatioControlView> controlList = mRatioLayout.getControlList();
                                    if (controlList != null) {
                                        controlList.add(button);
                                    }
                                }
                            }

                            ButtonAdapter adapter = fragment.adapter;
                            if (adapter != null) {
                                adapter.notifyItemInserted(fragment.physicalButtons.size() - 1);
                            }
                            return true;
                        }
            });
            // The tag names the editor fragment in the parent fragment manager; the edit flow uses
            // the same tag.
            editor.show(fragment.getParentFragmentManager(),
                    "physical_button_editor_dlg");
        }

        public final MRatioLayoutContainer getContainer() {
            return this.container;
        }

        public final void setContainer(MRatioLayoutContainer mRatioLayoutContainer) {
            this.container = mRatioLayoutContainer;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            Intrinsics.checkNotNullParameter(inflater, "inflater");
            return inflater.inflate(LayoutIds.physicalButtonList, parent, false);
        }

        /**
         * Binds one row per entry in physicalButtons. Tapping a row opens the editor on a copy of
         * that button, and the row's remove icon asks for confirmation before deleting.
         */
        public final class ButtonAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<ButtonAdapter.ButtonViewHolder> implements View.OnClickListener {

            /**
             * Looks up the title and remove views once per row view; the row layout must contain
             * both or the null checks throw.
             */
            public final class ButtonViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
                private TextView titleView;
                private ImageView removeView;

                public ButtonViewHolder(View itemView) {
                    super(itemView);
                    Intrinsics.checkNotNullParameter(ButtonAdapter.this, "this$0");
                    Intrinsics.checkNotNullParameter(itemView, "itemView");
                    View findViewById = itemView.findViewById(ViewIds.title);
                    Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.title)");
                    this.titleView = (TextView) findViewById;
                    View findViewById2 = itemView.findViewById(ViewIds.remove);
                    Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.remove)");
                    this.removeView = (ImageView) findViewById2;
                }

                public final TextView getTitleView() {
                    return this.titleView;
                }

                public final ImageView getRemoveView() {
                    return this.removeView;
                }
            }

            /**
             * Shows the key label of the button at this position; with no activity the row keeps
             * whatever text it had.
             */
            @Override
            public void onBindViewHolder(ButtonViewHolder buttonViewHolder, int position) {
                Intrinsics.checkNotNullParameter(buttonViewHolder, "holder");
                Context context = PhysicalButtonListFragment.this.getActivity();
                if (context == null) {
                    return;
                }
                PhysicalButton button = PhysicalButtonListFragment.this.physicalButtons.get(position);
                Intrinsics.checkNotNullExpressionValue(button, "mPhysicalButtonList[position]");
                TextView titleView = buttonViewHolder.getTitleView();
                titleView.setText(KeyLabels.labelFor(PhysicalButton.keyLabels, context,
                        button.getKeyCode()));
            }

            /**
             * The row view sends clicks to this adapter's onClick for editing, while the remove
             * icon gets its own listener, so a tap on the icon removes rather than edits.
             */
            @Override
            public ButtonViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                Intrinsics.checkNotNullParameter(viewGroup, "parent");
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.physicalButtonListItem,
                        viewGroup, false);
                Intrinsics.checkNotNullExpressionValue(itemView, "view");
                ButtonViewHolder holder = new ButtonViewHolder(itemView);
                itemView.setOnClickListener(this);
                ImageView imageView = holder.getRemoveView();
                // The listener is set once per holder in onCreateViewHolder, so the row has to be looked up from
                // itemView when the click happens.
                imageView.setOnClickListener((View clicked) ->
                        onRemoveClicked(PhysicalButtonListFragment.this, itemView, this, clicked));
                return holder;
            }

            /**
             * getChildAdapterPosition gives NO_POSITION for a row that is no longer bound, and
             * then nothing happens. The position is read when the confirmation opens and used as
             * is when Confirm is pressed.
             */
            private final void onRemoveClicked(PhysicalButtonListFragment fragment, View itemView,
                                               ButtonAdapter adapter, View imageView) {
                Intrinsics.checkNotNullParameter(fragment, "fragment");
                Intrinsics.checkNotNullParameter(adapter, "this$1");
                RecyclerView rc = fragment.recyclerView;
                Integer pos = rc == null ? null : rc.getChildAdapterPosition(itemView);
                if (pos != null && pos.intValue() != RecyclerView.NO_POSITION) {
                    int position = pos.intValue();
                    Context context = fragment.getActivity();
                    if (context == null) {
                        return;
                    }
                    new AlertDialog.Builder(context)
                            .setTitle(StringIds.removeTitle)
                            .setMessage(StringIds.removeConfirmation)
                            .setPositiveButton(StringIds.confirm,
                                    (DialogInterface.OnClickListener) (dialogInterface, which) -> removeAt(fragment, position, adapter,
                                            dialogInterface,
                                            which))
                            .setNegativeButton(StringIds.cancel,
                                    (DialogInterface.OnClickListener) (dialogInterface, which) -> dismissDialog(fragment, dialogInterface, which))
                            .create().show();
                }
            }

            /**
             * Takes the button out of the MRatioLayout's children and its control list, then out
             * of physicalButtons, then notifies. controlList.remove receives the button object,
             * while physicalButtons.remove receives the int index; passing an Integer there would
             * instead remove by object.
             */
            private final void removeAt(PhysicalButtonListFragment fragment, int pos,
                                        ButtonAdapter adapter, DialogInterface dialogInterface,
                                        int which) {
                Intrinsics.checkNotNullParameter(fragment, "fragment");
                Intrinsics.checkNotNullParameter(adapter, "this$1");
                PhysicalButton button = fragment.physicalButtons.get(pos);
                Intrinsics.checkNotNullExpressionValue(button, "mPhysicalButtonList[pos]");
                PhysicalButton removed = button;

                MRatioLayoutContainer container = fragment.getContainer();
                if (container != null) {
                    ViewGroup vg = container.getMRatioLayout();
                    if (vg != null) {
                        vg.removeView(removed);
                    }
                }

                MRatioLayoutContainer container2 = fragment.getContainer();
                if (container2 != null) {
                    MRatioLayout mRatioLayout = container2.getMRatioLayout();
                    if (mRatioLayout != null) {
                        ArrayList<RatioControlView> controlList = mRatioLayout.getControlList();
                        if (controlList != null) {
                            controlList.remove(removed);
                        }
                    }
                }

                fragment.physicalButtons.remove(pos);
                // The list has already shrunk here, so getItemCount() reports the new count.
                adapter.notifyItemRemoved(pos);
            }

            /**
             * Cancel just closes the confirmation; nothing is removed.
             */
            private final void dismissDialog(PhysicalButtonListFragment fragment,
                                             DialogInterface dialogInterface, int which) {
                Intrinsics.checkNotNullParameter(fragment, "fragment");
                dialogInterface.dismiss();
            }

            @Override
            public int getItemCount() {
                return PhysicalButtonListFragment.this.physicalButtons.size();
            }

            /**
             * Opens the editor on a new PhysicalButton carrying the row's key code and input
             * lists, so key presses in the editor change only that new button until the listener
             * accepts. The input lists given to it are the same objects as the row's, not copies.
             */
            @Override
            public void onClick(View view) {
                if (view == null) return;
                Context context = PhysicalButtonListFragment.this.getActivity();
                if (context == null) {
                    return;
                }
                RecyclerView rc = PhysicalButtonListFragment.this.recyclerView;
                Integer pos = rc == null ? null : rc.getChildAdapterPosition(view);
                if (pos == null || pos.intValue() == RecyclerView.NO_POSITION) return;
                int value = pos.intValue();
                PhysicalButton clonedPhysicalButton = new PhysicalButton(context);
                clonedPhysicalButton
                        .setKeyCode(PhysicalButtonListFragment.this.physicalButtons.get(value)
                                .getKeyCode());
                clonedPhysicalButton
                        .setDownInputs(PhysicalButtonListFragment.this.physicalButtons.get(value)
                                .getDownInputs());
                clonedPhysicalButton
                        .setUpInputs(PhysicalButtonListFragment.this.physicalButtons.get(value)
                                .getUpInputs());
                PhysicalButtonEditorFragment.factory.create(context, clonedPhysicalButton,
                        new PhysicalButtonEditorFragment.EditListener() {
                            @Override
                            public boolean onEdit(PhysicalButton button) {
                                Intrinsics.checkNotNullParameter(button, "physicalButton");
                                // The duplicate check skips the edited row's own index, so keeping
                                // its key passes. Example: rows for 24 and 25, editing row 1:
                                // keeping 25 is accepted, while switching to 24 matches row 0 and
                                // is refused.
                                int nextIndex = 0;
                                for (PhysicalButton pbtn : PhysicalButtonListFragment.this.physicalButtons) {
                                    int index = nextIndex;
                                    ++nextIndex;
                                    if (index != value && pbtn.getKeyCode() == button.getKeyCode()) {
                                        Toast.makeText(context, StringIds.keyCodeInUse, Toast.LENGTH_LONG).show();
                                        return false;
                                    }
                                }

                                // The accepted values go onto the listed button, which stays the
                                // same object in the layout and control list, so only its row
                                // needs rebinding.
                                PhysicalButtonListFragment.this.physicalButtons.get(value)
                                        .setKeyCode(button.getKeyCode());
                                PhysicalButtonListFragment.this.physicalButtons.get(value)
                                        .setDownInputs(button.getDownInputs());
                                PhysicalButtonListFragment.this.physicalButtons.get(value)
                                        .setUpInputs(button.getUpInputs());
                                ButtonAdapter adapter = PhysicalButtonListFragment.this.adapter;
                                if (adapter != null) {
                                    adapter.notifyItemChanged(value);
                                }
                                return true;
                            }
                        }).show(PhysicalButtonListFragment.this.getParentFragmentManager(), "physical_button_editor_dlg");
            }
        }
    }

}
