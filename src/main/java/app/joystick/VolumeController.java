/*
 * A ratio-positioned control that hosts a VolumeLayout child stretched over its full bounds. It
 * writes its shape into layout XML and opens an editor dialog once a fragment manager is attached.
 * The nested dialog inflates the volume editor layout and sets up its size and position controls.
 * It also wires a remove button that hands the control to its parent MRatioLayout and then closes
 * the dialog.
 */
package app.joystick;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import com.zenrimex.controls.MRatioLayout;

import app.layout.VolumeLayout;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import app.connection2.LayoutIds;
import app.connection2.StyleRes;
import app.connection2.ViewIds;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class VolumeController extends RatioControlView {
    /**
     * Both constructors set this through init, so it is non-null after construction.
     */
    private VolumeLayout volumeSlider;

    public VolumeController(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        init(context);
    }

    public VolumeController(Context context, float f, float f2, float f3, float f4) {
        super(context, f, f2, f3, f4);
        Intrinsics.checkNotNullParameter(context, "context");
        init(context);
    }

    private final void init(Context context) {
        this.volumeSlider = new VolumeLayout(context);
        RelativeLayout relativeLayout = this.volumeSlider;
        addView(relativeLayout);
        // ViewGroups skip their own drawing by default; this turns drawing back on for this
        // control.
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        RelativeLayout relativeLayout = this.volumeSlider;
        if (relativeLayout != null) {
            // EXACTLY specs force the slider to this control's full size. For example, a 300x80
            // control gives a 300x80 slider placed at (0,0).
            relativeLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            relativeLayout.layout(0, 0, width, height);
        }
    }

    @Override
    public void saveToXml(File savePath, XmlSerializer xmlSerializer) throws IOException {
        Intrinsics.checkNotNullParameter(savePath, "savePath");
        Intrinsics.checkNotNullParameter(xmlSerializer, "xmlSerializer");
        // Produces <volumeController><shape left top width height/></volumeController>, with each
        // value written through String.valueOf.
        xmlSerializer.startTag("", "volumeController");
        xmlSerializer.startTag("", "shape");
        xmlSerializer.attribute("", "left", String.valueOf(getMx$core_release()));
        xmlSerializer.attribute("", "top", String.valueOf(getMy$core_release()));
        xmlSerializer.attribute("", "width", String.valueOf(getMWidth$core_release()));
        xmlSerializer.attribute("", "height", String.valueOf(getMHeight$core_release()));
        xmlSerializer.endTag("", "shape");
        xmlSerializer.endTag("", "volumeController");
    }

    @Override
    public void attachFragmentManager(FragmentManager fragmentManager) {
        Intrinsics.checkNotNullParameter(fragmentManager, "fragmentManager");
        super.attachFragmentManager(fragmentManager);
        // Every call to this method shows a new editor dialog tagged vol_editor_dlg, and it does
        // so after the base class has handled the manager.
        VolumeEditorDialog.Companion.newInstance(this).show(fragmentManager, "vol_editor_dlg");
    }

    /**
     * Editor dialog for a VolumeController. It supplies only the volume layout and the remove
     * action; the size and position handling comes from ControlSettingsDialog.
     */
    public static final class VolumeEditorDialog extends ControlSettingsDialog {
        public static final Companion Companion = new Companion(null);

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }

            /**
             * The arguments bundle stays empty. The control is handed over through setControl, not
             * through the bundle.
             */
            public final VolumeEditorDialog newInstance(RatioControlView control) {
                Intrinsics.checkNotNullParameter(control, "mControl");
                Bundle bundle = new Bundle();
                VolumeEditorDialog dialog = new VolumeEditorDialog();
                dialog.setArguments(bundle);
                dialog.setStyle(0, StyleRes.DIALOG_STYLE);
                dialog.setControl(control);
                return dialog;
            }
        }

        /**
         * Removal hands the control to addControlToContainer only when its parent is an
         * MRatioLayout. With any other parent nothing is moved, but dismiss is still called.
         */
        private static final void onRemoveClick(VolumeController control, VolumeEditorDialog dialog, View view) {
            MRatioLayout parentLayout;
            Intrinsics.checkNotNullParameter(control, "control");
            Intrinsics.checkNotNullParameter(dialog, "dialog");
            ViewParent parent = control.getParent();
            if (parent instanceof MRatioLayout) {
                parentLayout = (MRatioLayout) parent;
            } else {
                parentLayout = null;
            }
            if (parentLayout != null) {
                parentLayout.addControlToContainer(control);
            }
            dialog.dismiss();
        }



        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            Intrinsics.checkNotNullParameter(view, "view");
            super.onViewCreated(view, savedInstanceState);

            // If the held control is null or not a VolumeController, this returns early. The
            // remove button is then left unwired and no size or position values are loaded.
            RatioControlView mControl = getControl();
            VolumeController castControl;
            if (mControl instanceof VolumeController) {
                castControl = (VolumeController) mControl;
            } else {
                castControl = null;
            }
            if (castControl == null) {
                return;
            }
            VolumeController volumeController = castControl;

            View findViewById = view.findViewById(ViewIds.REMOVE_BUTTON);
            if (findViewById != null) {
                // The lambda captures the cast control and this dialog, which are the two
                // arguments onRemoveClick needs.
                findViewById.setOnClickListener(view1 -> {
                    onRemoveClick(volumeController, this, view1);
                });
            }
            // The controls were set up in onCreateView, so the values are only loaded here, after
            // the view exists.
            loadSizeValues(view);
            loadPositionValues(view);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Intrinsics.checkNotNullParameter(inflater, "inflater");
            // attachToRoot is false so the dialog fragment can attach the view itself. The check
            // that follows throws if inflate returned null.
            View view = inflater.inflate(LayoutIds.VOLUME_EDITOR, container, false);
            Intrinsics.checkNotNullExpressionValue(view, "view");
            setupSizeControls(view);
            setupPositionControls(view);
            return view;
        }
    }
}
