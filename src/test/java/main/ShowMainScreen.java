package main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.connection2.ViewIds;

/**
 * The start command (not part of the test suite): launches the app as the launcher does, through the manifest's
 * launcher intent and its Application class, keeps it resumed, prints what the main screen shows, selects each tab
 * in turn, and saves a screenshot of the start screen. Output: the console, target/main-screen.txt and
 * target/main-screen.png. Run: mvn -o -q test -Dtest=ShowMainScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMainScreen {

    @Test
    public void show() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(type, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder out = new StringBuilder();
        out.append("application: ").append(app.getClass().getName()).append('\n');
        out.append("activity: ").append(activity.getClass().getName()).append(" (resumed)\n");
        screenshot(activity, new File("target/main-screen.png"), out);
        BottomNavigationView nav = activity.findViewById(ViewIds.bottomNavigation);
        describe(activity, nav, out);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            try {
                nav.setSelectedItemId(item.getItemId());
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                out.append("\n== tab ").append(item.getTitle()).append(": its fragment failed: ").append(e).append('\n');
                continue;
            }
            out.append("\n== after selecting tab ").append(item.getTitle()).append('\n');
            describe(activity, nav, out);
        }
        System.out.print(out);
        try (PrintStream file = new PrintStream(new FileOutputStream("target/main-screen.txt"), true, StandardCharsets.UTF_8)) {
            file.print(out);
        }
    }

    private static void describe(FragmentActivity activity, BottomNavigationView nav, StringBuilder out) {
        out.append("tabs:");
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            if (!item.isVisible()) continue;
            out.append(' ').append(item.getItemId() == nav.getSelectedItemId() ? "[" + item.getTitle() + "]" : item.getTitle());
        }
        out.append('\n');
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
        out.append("tab fragment: ").append(shown == null ? "none" : shown.getClass().getName()).append('\n');
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null
                    && ((androidx.fragment.app.DialogFragment) f).getDialog().isShowing()) {
                out.append("dialog shown: ").append(f.getClass().getName()).append(" (").append(f.getTag()).append(")\n");
            }
        }
        out.append("texts:");
        texts(activity.getWindow().getDecorView(), out);
        out.append('\n');
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.append(" \"").append(text.toString().trim()).append('"');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    private static void screenshot(Activity activity, File png, StringBuilder out) {
        try {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream file = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
            out.append("screenshot: ").append(png.getPath()).append(" (").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append(")\n");
        } catch (RuntimeException | java.io.IOException | LinkageError e) {
            out.append("screenshot: not written (").append(e).append(")\n");
        }
    }
}
