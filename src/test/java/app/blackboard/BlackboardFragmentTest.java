package app.blackboard;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AlertDialog;

import com.zenrimex.core.ui.screenreceiver.ScreenReceiverActivity;
import com.zenrimex.utilitytools.PcLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.connection2.ViewIds;

/** J19: the paint board (tile 5: the screen receiver with launchPaintBoard) streams strokes to the PC over TCP 28460. */
@RunWith(RobolectricTestRunner.class)
public class BlackboardFragmentTest {
    private PcLink link;
    private BlackboardFragment board;
    private SurfaceView surface;

    @Before
    public void openBoard() throws Exception {
        link = new PcLink();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenReceiverActivity.class).putExtra("launchPaintBoard", true);
        ScreenReceiverActivity activity = Robolectric.buildActivity(ScreenReceiverActivity.class, intent).setup().get();
        // the system makes the stream view's surface available, which opens the board
        activity.getBinding().streamView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1000, 500);
        surface = boardSurface(activity);
        board = (BlackboardFragment) activity.getSupportFragmentManager().findFragmentByTag("sr_ab_fg")
                .getChildFragmentManager().findFragmentByTag("black_board_fg");
        assertNotNull(link.pc.await("session open kind=4", 5000));
    }

    /** The drawing surface of the board that the receiver opened, created by the system at 1000x500, once the board has its link to the PC. */
    public static SurfaceView boardSurface(ScreenReceiverActivity activity) throws InterruptedException {
        ActionButtonsFragment buttons = (ActionButtonsFragment) activity.getSupportFragmentManager().findFragmentByTag("sr_ab_fg");
        PcLink.idleUntil(() -> buttons.getChildFragmentManager().findFragmentByTag("black_board_fg") != null, 2000);
        SurfaceView surface = buttons.getChildFragmentManager().findFragmentByTag("black_board_fg").getView().findViewById(ViewIds.blackboardSurface);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, 0, 1000, 500);
        }
        BlackboardFragment board = (BlackboardFragment) buttons.getChildFragmentManager().findFragmentByTag("black_board_fg");
        PcLink.idleUntil(() -> board.getSendTask() != null, 5000);
        return surface;
    }

    @After
    public void tearDown() {
        link.close();
    }

    private void stroke(float x0, float y0, float x1, float y1) {
        stroke(surface, x0, y0, x1, y1);
    }

    public static void stroke(SurfaceView surface, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void aPenStrokeReachesThePc() throws Exception {
        stroke(500, 250, 750, 125);
        assertNotNull(link.pc.await("paint down size=0.01 color=0xffff0000 mode=0 x=0.5 y=0.5", 5000));
        assertNotNull(link.pc.await("paint move x=0.75 y=0.25", 5000));
    }

    @Test
    public void theBoardStaysWhenTheStreamSurfaceComesBack() throws Exception {
        ScreenReceiverActivity activity = (ScreenReceiverActivity) board.requireActivity();
        activity.getBinding().streamView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1000, 500);
        shadowOf(Looper.getMainLooper()).idle();
        stroke(500, 250, 750, 125);
        assertNotNull(link.pc.await("paint down", 5000));
    }

    @Test
    public void eraserStrokesAndAConfirmedClearReachThePc() throws Exception {
        board.getView().findViewById(ViewIds.eraserIcon).performClick();
        stroke(100, 100, 200, 100);
        assertNotNull(link.pc.await("paint down size=0.02 color=0xffff0000 mode=1 x=0.1 y=0.2", 5000));
        board.getView().findViewById(ViewIds.clearButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(link.pc.await("paint clear", 5000));
    }

    /** Picks a colour in the setup dialog shown under tag and confirms it. */
    private androidx.fragment.app.DialogFragment pick(int icon, String tag, int color) {
        board.getView().findViewById(icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment dialog =
                (androidx.fragment.app.DialogFragment) board.getParentFragmentManager().findFragmentByTag(tag);
        ((com.larswerkman.holocolorpicker.ColorPicker) dialog.requireView().findViewById(ViewIds.colorPicker)).setColor(color);
        return dialog;
    }

    @Test
    public void penColourAndSizeAndTheBackgroundReachThePcAndCloseRemovesTheBoard() throws Exception {
        androidx.fragment.app.DialogFragment pen = pick(ViewIds.penSetupButton, "paint_setup_dlg", 0xff0000ff);
        ((android.widget.SeekBar) pen.requireView().findViewById(ViewIds.penSizeSeekBar)).setProgress(100);   // 50
        pen.requireView().findViewById(ViewIds.okButton).performClick();
        stroke(500, 250, 750, 125);
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("paint down size=0.05 color=0xff0000ff mode=0", 5000));

        pick(ViewIds.backgroundIcon, "bg_setup_dlg", 0xff00ff00).requireView().findViewById(ViewIds.okButton).performClick();
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("paint background color=0xff00ff00", 5000));

        androidx.fragment.app.FragmentManager buttons = board.getParentFragmentManager();
        board.getView().findViewById(ViewIds.undoButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(buttons.findFragmentByTag("black_board_fg"));
    }
}
