/*
 * Stand-in for the Android launcher and screen, the host's part of the start. It resolves the
 * manifest's MAIN/LAUNCHER intent, opens that activity under Robolectric with the SystemCapture
 * stand-in listening, and prints what the screen shows. Each line on stdin acts as the user:
 * "tap N" clicks view N, "key K [CTRL SHIFT ALT META]" presses a key on the system side,
 * "back" presses back, "restart" closes the screen and launches the app again.
 */
package io.github.talnevex.keybridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import io.github.exampleuser.keybridge.SystemCapture;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private final List<View> views = new ArrayList<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Opens the app's launcher activity as Android does, from the manifest's intent filter. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(pkg, info.activityInfo.name);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    @Test
    public void start() throws Exception {
        SystemCapture capture = SystemCapture.register(RuntimeEnvironment.getApplication());
        ActivityController<? extends Activity> screen = launch();
        print(screen.get());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().toUpperCase().split("\\s+");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (w[0].equals("TAP")) {
                // Clicks through performClick directly, which, unlike a real touch, skips touch
                // dispatch and calls the click listener even on a disabled view.
                views.get(Integer.parseInt(w[1])).performClick();
            } else if (w[0].equals("KEY")) {
                int meta = 0;
                for (int i = 2; i < w.length; i++) meta |= KeyEvent.class.getField("META_" + w[i] + "_ON").getInt(null);
                capture.press(KeyEvent.class.getField("KEYCODE_" + w[1]).getInt(null), meta);
            } else if (w[0].equals("BACK") && dialog != null && dialog.isShowing()) {
                dialog.cancel();
            } else if (w[0].equals("BACK") || w[0].equals("RESTART")) {
                screen.pause().stop().destroy();
                if (w[0].equals("BACK")) return;
                screen = launch();
            }
            shadowOf(Looper.getMainLooper()).idle();
            print(screen.get());
        }
    }

    private void print(Activity activity) {
        views.clear();
        System.out.println("==== " + activity.getTitle());
        collect(activity.findViewById(android.R.id.content));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            collect(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        }
        System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
    }

    private void collect(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView) {
            String box = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "";
            String kind = view.isClickable() ? "  (" + views.size() + ")" : "";
            System.out.println(box + ((TextView) view).getText() + kind);
            views.add(view);
        }
    }
}
