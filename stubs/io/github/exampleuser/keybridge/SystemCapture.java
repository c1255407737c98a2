/*
 * Stand-in for the system side of KeyBridge (package "android"), a device part this repo doesn't
 * hold. Under Robolectric it hears the app's START_CAPTURE and STOP_CAPTURE broadcasts, and while
 * capturing answers each pressed key with CAPTURED (Esc with CAPTURE_CANCELED).
 */
package io.github.exampleuser.keybridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

public final class SystemCapture extends BroadcastReceiver {
    private static final String PREFIX = "io.github.exampleuser.keybridge.";
    private final Context system;
    private boolean capturing;

    private SystemCapture(Context system) {
        this.system = system;
    }

    /** Registers the stand-in as package "android" beside the app, as the start and tests do. */
    public static SystemCapture register(Context app) throws Exception {
        Context system = app.createPackageContext("android", 0);
        SystemCapture capture = new SystemCapture(system);
        IntentFilter filter = new IntentFilter(PREFIX + "START_CAPTURE");
        filter.addAction(PREFIX + "STOP_CAPTURE");
        system.registerReceiver(capture, filter, Context.RECEIVER_EXPORTED);
        return capture;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((PREFIX + "START_CAPTURE").equals(intent.getAction())) {
            capturing = true;
            system.sendBroadcast(new Intent(PREFIX + "CAPTURE_READY"));
        } else {
            capturing = false;
        }
    }

    /** A key pressed on the device, with its key code and meta state as a KeyEvent carries them. */
    public void press(int keyCode, int metaState) {
        if (!capturing) return;
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            system.sendBroadcast(new Intent(PREFIX + "CAPTURE_CANCELED"));
        } else {
            system.sendBroadcast(new Intent(PREFIX + "CAPTURED").putExtra("key", keyCode).putExtra("meta", metaState));
        }
    }
}
