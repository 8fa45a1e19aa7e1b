package app.connection2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import android.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.zenrimex.controls.MRatioLayoutContainer;
import main.MainActivity;

/** J8: the more sheet and the widget editor of the touch-pad tab. */
@RunWith(RobolectricTestRunner.class)
public class WidgetEditorTest {

    private ConnectedPc link;
    private MainActivity activity;
    private FragmentManager fm;

    @Before
    public void start() throws Exception {
        link = new ConnectedPc();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fm = activity.getSupportFragmentManager();
        idle();
    }

    @After
    public void stop() {
        link.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TouchPadMoreFragment openMoreSheet() throws InterruptedException {
        activity.findViewById(ViewIds.playButton).performClick();
        idle();
        TouchPadMoreFragment sheet = (TouchPadMoreFragment) fm.findFragmentByTag("layout_more_fragment");
        RecyclerView grid = sheet.getView().findViewById(ViewIds.recyclerView);
        for (long end = System.currentTimeMillis() + 5000; grid.getAdapter() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(grid.getAdapter());
        grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 800, 800);
        return sheet;
    }

    /** Opens the editor from the sheet's settings entry, adds a button pad and saves the widget as the given name. */
    private ToolbarFragment buildWidget(String name) throws InterruptedException {
        openMoreSheet().getView().findViewById(ViewIds.settings).performClick();
        idle();
        ToolbarFragment toolbar = ToolbarFragment.Companion.find(fm);
        assertNotNull(toolbar.getController());
        View bar = toolbar.getView();
        bar.findViewById(ViewIds.addModuleButton).performClick();
        idle();
        DialogFragment actions = (DialogFragment) fm.findFragmentByTag("wg_add_module_dlg");
        actions.getDialog().findViewById(ViewIds.addButtonPadButton).performClick();
        idle();
        bar.findViewById(ViewIds.resetButton).performClick();
        idle();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(ViewIds.layoutName)).setText(name);
        save.findViewById(ViewIds.saveButton).performClick();
        idle();
        return toolbar;
    }

    @Test
    public void editorAddsLocksResizesSavesAndApplies() throws Exception {
        ToolbarFragment toolbar = buildWidget("pad");
        HeightAdjustFragment editor = HeightAdjustFragment.Companion.find(toolbar);
        MRatioLayoutContainer container = editor.getLayoutContainer();
        assertEquals(1, container.getChildCount());
        View bar = toolbar.getView();

        bar.findViewById(ViewIds.togglePlayButton).performClick();
        assertFalse(container.isEditMode());
        View handle = editor.getView().findViewById(ViewIds.heightHandle);
        int shown = handle.getVisibility();
        bar.findViewById(ViewIds.editorToggleButton).performClick();
        assertTrue(handle.getVisibility() != shown);

        bar.findViewById(ViewIds.confirmButton).performClick();
        idle();
        assertNull(ToolbarFragment.Companion.find(fm));
        assertNotNull(fm.findFragmentByTag("tp_tb_frg"));
    }

    @Test
    public void moreSheetAddsPreviewsAndRemovesAWidget() throws Exception {
        buildWidget("pad");
        activity.findViewById(ViewIds.confirmButton).performClick();
        idle();
        TouchPadMoreFragment sheet = openMoreSheet();
        SeekBar sensitivity = sheet.getView().findViewById(ViewIds.sensitivitySeekBar);
        assertFalse(sensitivity.isEnabled());
        RecyclerView grid = sheet.getView().findViewById(ViewIds.recyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());   // the built-in widget, then the new one
        grid.getChildAt(1).performClick();
        idle();
        sheet.dismiss();
        idle();

        RecyclerView widgetBar = activity.findViewById(ViewIds.itemList);
        assertEquals(2, widgetBar.getAdapter().getItemCount());
        widgetBar.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        widgetBar.layout(0, 0, 800, 100);
        TouchPadFragment touchPad = (TouchPadFragment) fm.findFragmentByTag("touch_pad_fragment");
        widgetBar.getChildAt(0).performClick();
        idle();
        assertNotNull(touchPad.getChildFragmentManager().findFragmentByTag("widget_container_fg"));
        widgetBar.getChildAt(0).performClick();
        idle();
        assertNull(touchPad.getChildFragmentManager().findFragmentByTag("widget_container_fg"));

        sheet = openMoreSheet();
        grid = sheet.getView().findViewById(ViewIds.recyclerView);
        grid.getChildAt(1).performLongClick();
        idle();
        assertNotNull(fm.findFragmentByTag("layout_property_dlg"));
        sheet.getView().findViewById(ViewIds.removeMode).performClick();
        grid.getChildAt(1).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(1, widgetBar.getAdapter().getItemCount());
    }
}
