/*
 * Drives the app's launcher activity under Robolectric, with the SystemCapture receiver standing
 * in for the system side, and checks titles, toasts, dialogs, STOP_CAPTURE broadcasts and the
 * stored combo list. open() registers the capture receiver and launches the screen before each
 * test. The helpers find views by child-index path, press keys on the system side and then run the
 * main looper so that broadcasts and UI updates land before the asserts. stored() reads the combos
 * back through loadJson and parse, so those asserts check the saved file rather than only the
 * screen.
 */
package io.github.talnevex.keybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import io.github.exampleuser.keybridge.SystemCapture;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Only the latest broadcast is ever compared with this, so any earlier broadcasts in a test go
     * unchecked.
     */
    private static final String STOP = "io.github.exampleuser.keybridge.STOP_CAPTURE";
    /**
     * Equals 0x1001 (META_CTRL_ON 0x1000 plus META_SHIFT_ON 0x1), the meta the row text shows for
     * Ctrl+Shift.
     */
    private static final int CTRL_SHIFT = KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON;
    private final Application app = RuntimeEnvironment.getApplication();
    private SystemCapture capture;
    private ActivityController<? extends Activity> screen;

    @Before
    public void open() throws Exception {
        capture = SystemCapture.register(app);
        screen = Launcher.launch();
    }

    /** Child i of the screen's column: 0 intro, 1 add button, 2 list; then child j of that. */
    private View view(int... path) {
        // The content frame's first child, then its first child, is the column; a path such as (2,
        // 0, 1) means list, first row, second child.
        View v = ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        v = ((ViewGroup) v).getChildAt(0);
        for (int i : path) v = ((ViewGroup) v).getChildAt(i);
        return v;
    }

    private void tap(int... path) {
        view(path).performClick();
        idle();
    }

    private void press(int key, int meta) {
        capture.press(key, meta);
        idle();
    }

    private void idle() {
        // Runs queued main-looper work, which delivers broadcasts sent with sendBroadcast to their
        // receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int... path) {
        return ((TextView) view(path)).getText().toString();
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing was broadcast yet.
        return sent.get(sent.size() - 1).getAction();
    }

    private List<ConfigStore.Combo> stored() {
        return ConfigStore.parse(ConfigStore.loadJson(app));
    }

    @Test
    public void opensWithTitleAddButtonAndEmptyHint() {
        assertEquals("KeyBridge", screen.get().getTitle().toString());
        assertEquals("添加组合键（按下你要用的组合）", text(1));
        assertEquals("暂无组合键，点击上方“添加组合键”。", text(2, 0));
    }

    @Test
    public void recordsPressedComboWithMetaKeptToModifiers() {
        tap(1);
        // A second tap on add while capturing must not open a second dialog.
        tap(1);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("请按下组合键", ShadowToast.getTextOfLatestToast());
        // The extra META_CTRL_LEFT_ON bit (0x2000) is dropped: 0x3001 is stored as 0x1001.
        press(KeyEvent.KEYCODE_K, CTRL_SHIFT | KeyEvent.META_CTRL_LEFT_ON);
        assertEquals("已添加 Ctrl+Shift+K", ShadowToast.getTextOfLatestToast());
        assertEquals(STOP, lastBroadcast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(stored().get(0).enabled);
        assertEquals("Ctrl+Shift+K\nkey=39  meta=0x1001", text(2, 0, 1));
    }

    @Test
    public void escAndCancelButtonEndCapture() {
        tap(1);
        press(KeyEvent.KEYCODE_ESCAPE, 0);
        assertEquals("已取消", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        tap(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(STOP, lastBroadcast());
        press(KeyEvent.KEYCODE_A, 0);
        assertTrue(stored().isEmpty());
    }

    @Test
    public void checkboxDisablesAndEnablesCombo() {
        tap(1);
        press(KeyEvent.KEYCODE_K, 0);
        // Row child 0 is the checkbox; each click toggles enabled and saves.
        tap(2, 0, 0);
        assertFalse(stored().get(0).enabled);
        assertFalse(((CheckBox) view(2, 0, 0)).isChecked());
        tap(2, 0, 0);
        assertTrue(stored().get(0).enabled);
    }

    @Test
    public void deleteRemovesCombo() {
        tap(1);
        press(KeyEvent.KEYCODE_K, 0);
        tap(1);
        press(KeyEvent.KEYCODE_F, KeyEvent.META_META_ON);
        // Row child 2 deletes its row; the first row is K, added first, so only Cmd+F remains.
        tap(2, 0, 2);
        assertEquals("Cmd+F", stored().get(0).label());
        assertEquals(1, stored().size());
        assertTrue(text(2, 0, 1).startsWith("Cmd+F\n"));
    }

    @Test
    public void restartShowsSavedList() throws Exception {
        tap(1);
        press(KeyEvent.KEYCODE_K, CTRL_SHIFT);
        // Unchecked before the restart, so the new screen must read the disabled state from the
        // file.
        tap(2, 0, 0);
        screen.pause().stop().destroy();
        screen = Launcher.launch();
        assertFalse(((CheckBox) view(2, 0, 0)).isChecked());
        assertTrue(text(2, 0, 1).startsWith("Ctrl+Shift+K\n"));
    }

    @Test
    public void refusesModifierAloneAndDuplicateButNotOtherModifiers() {
        // Shift alone is refused, the second Ctrl+Shift+K is a duplicate, and plain K differs only
        // in meta and is added, leaving 2 stored.
        int[][] presses = {{KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.META_SHIFT_ON},
                {KeyEvent.KEYCODE_K, CTRL_SHIFT}, {KeyEvent.KEYCODE_K, CTRL_SHIFT}, {KeyEvent.KEYCODE_K, 0}};
        String[] toasts = {"不能只用修饰键，请再按一个字母/功能键", "已添加 Ctrl+Shift+K",
                "这个组合键已经在列表里：Ctrl+Shift+K", "已添加 K"};
        for (int i = 0; i < presses.length; i++) {
            tap(1);
            press(presses[i][0], presses[i][1]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(2, stored().size());
    }

    @Test
    public void replyWithoutKeyOrDialogOnlyStopsCapture() {
        // A CAPTURE_READY with no open dialog is answered only with STOP.
        app.sendBroadcast(new Intent("io.github.exampleuser.keybridge.CAPTURE_READY"));
        idle();
        assertEquals(STOP, lastBroadcast());
        tap(1);
        // CAPTURED without key or meta extras stops capture and stores nothing.
        app.sendBroadcast(new Intent("io.github.exampleuser.keybridge.CAPTURED"));
        idle();
        assertEquals(STOP, lastBroadcast());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void leavingScreenDuringCaptureStopsIt() {
        tap(1);
        screen.pause().stop();
        idle();
        assertEquals(STOP, lastBroadcast());
        screen.start().resume();
        press(KeyEvent.KEYCODE_K, 0);
        assertTrue(stored().isEmpty());
    }

    @Test
    public void nothingStoredOrUnreadableJsonIsEmpty() {
        assertTrue(stored().isEmpty());
        // Truncated JSON makes parse throw inside its try, which gives an empty list.
        assertTrue(ConfigStore.parse("{\"combos\":[{\"key\":").isEmpty());
    }

    @Test
    public void failedSaveShowsToastAndKeepsChange() {
        // A directory at the file's path makes Files.write throw, so saveJson returns false; the
        // row is still added.
        assertTrue(new File(app.getFilesDir(), "keybridge.json").mkdirs());
        tap(1);
        press(KeyEvent.KEYCODE_K, 0);
        assertTrue(ShadowToast.showedToast("保存失败，请检查应用存储权限"));
        assertEquals("K\nkey=39  meta=0x0", text(2, 0, 1));
    }
}
