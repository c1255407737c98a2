/*
 * Settings screen that lets the user record key combinations and then enable, disable or delete
 * them. Tapping add opens a dialog and broadcasts a start-capture request to the android package.
 * A receiver, registered only between onStart and onStop, hears back ready, captured or canceled,
 * and the captured and canceled paths send stop-capture. The combos field is reread from
 * ConfigStore by reload, written back as JSON by saveAndRender, and redrawn by render after each
 * change. A non-null captureDialog is what marks a capture as in progress.
 */
package io.github.talnevex.keybridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends Activity {
    private LinearLayout listContainer;
    /**
     * In-memory copy of the stored list. reload replaces it wholesale, and the add, checkbox and
     * delete handlers change it before each save.
     */
    private List<ConfigStore.Combo> combos;
    private BroadcastReceiver captureReceiver;
    /**
     * Set while a capture dialog is showing and cleared by dismissCaptureDialog. startCapture, the
     * receiver and onStop all test it to decide whether a capture is active.
     */
    private AlertDialog captureDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("KeyBridge");

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setTextSize(14f);
        title.setText("KeyBridge 组合键\n\n只在远控 App 前台时转发下面启用的组合键；添加后按下的组合键会跳过 Android 系统处理，交给远控 App。");
        root.addView(title);

        Button addButton = new Button(this);
        addButton.setText("添加组合键（按下你要用的组合）");
        addButton.setOnClickListener(v -> startCapture());
        root.addView(addButton);

        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(listContainer);

        scroll.addView(root);
        setContentView(scroll);

        // Built here but registered only from onStart to onStop, so capture replies that arrive
        // while the screen is stopped are never handled.
        captureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("io.github.exampleuser.keybridge.CAPTURE_READY".equals(action)) {
                    if (captureDialog == null) {
                        // 已取消/不在前台时，立即关掉服务侧捕获，避免“幽灵捕获”抢键盘。
                        sendBroadcast(new Intent("io.github.exampleuser.keybridge.STOP_CAPTURE")
                                .setPackage("android"));
                        return;
                    }
                    captureDialog.setMessage("请按下要转发的组合键，例如 Cmd+F。\n\n按 Esc 或点“取消”退出。");
                    toast("请按下组合键");
                } else if ("io.github.exampleuser.keybridge.CAPTURED".equals(action)) {
                    // The defaults of -1 and 0 mean a reply without extras fails the key > 0 check
                    // and adds nothing.
                    int key = intent.getIntExtra("key", -1);
                    int meta = intent.getIntExtra("meta", 0);
                    dismissCaptureDialog();
                    if (key > 0) {
                        addCombo(key, meta);
                    }
                    // 无论 key 是否有效，都确保捕获已停。
                    sendBroadcast(new Intent("io.github.exampleuser.keybridge.STOP_CAPTURE")
                            .setPackage("android"));
                } else if ("io.github.exampleuser.keybridge.CAPTURE_CANCELED".equals(action)) {
                    dismissCaptureDialog();
                    sendBroadcast(new Intent("io.github.exampleuser.keybridge.STOP_CAPTURE")
                            .setPackage("android"));
                    toast("已取消");
                }
            }
        };

        reload();
    }

    // 调试：记录是否真的有按键事件到达本窗口。
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i("KeyBridgeUI", "dispatchKeyEvent " + KeyEvent.keyCodeToString(event.getKeyCode())
                + " meta=0x" + Integer.toHexString(event.getMetaState()) + " action=" + event.getAction());
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("io.github.exampleuser.keybridge.CAPTURE_READY");
        filter.addAction("io.github.exampleuser.keybridge.CAPTURED");
        filter.addAction("io.github.exampleuser.keybridge.CAPTURE_CANCELED");
        // API 33 introduced the export flag, so this branch passes RECEIVER_NOT_EXPORTED there and
        // uses the older two-argument overload below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(captureReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(captureReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        // Leaving the screen during a capture sends stop-capture, so capture does not outlive the
        // dialog.
        if (captureDialog != null) {
            stopCapture();
        }
        // Errors from unregistering are swallowed, so onStop always reaches super.
        try {
            unregisterReceiver(captureReceiver);
        } catch (Throwable ignored) {
        }
        super.onStop();
    }

    private void startCapture() {
        // Only one capture runs at a time; a second tap while the dialog is up does nothing.
        if (captureDialog != null) return;
        // The request goes out before the dialog is assigned. Receiver callbacks run on this main
        // thread after startCapture returns, and by then captureDialog is set.
        sendBroadcast(new Intent("io.github.exampleuser.keybridge.START_CAPTURE").setPackage("android"));
        // The Cancel button and a back-press or outside-tap cancel both route through stopCapture.
        captureDialog = new AlertDialog.Builder(this)
                .setTitle("添加组合键")
                .setMessage("正在进入捕获模式…")
                .setNegativeButton("取消", (d, w) -> stopCapture())
                .setOnCancelListener(d -> stopCapture())
                .show();
    }

    private void stopCapture() {
        // 无论如何都让服务侧关掉捕获（即便没收到 READY），避免捕获抢键盘。
        sendBroadcast(new Intent("io.github.exampleuser.keybridge.STOP_CAPTURE").setPackage("android"));
        dismissCaptureDialog();
    }

    private void dismissCaptureDialog() {
        if (captureDialog != null) {
            // The field is cleared before dismiss, so any callback that re-enters sees no capture
            // in progress and does nothing more.
            AlertDialog d = captureDialog;
            captureDialog = null;
            d.dismiss();
        }
    }

    private void addCombo(int key, int meta) {
        int fullMask = KeyEvent.META_META_ON | KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON;
        int normalized = meta & fullMask;
        // A captured key that is itself a modifier, such as Shift alone, is rejected before any
        // load or save.
        if (KeyEvent.isModifierKey(key)) {
            toast("不能只用修饰键，请再按一个字母/功能键");
            return;
        }
        // Rereads storage so the duplicate check and the later save work from the persisted list.
        reload();
        // 同时比较 key+meta：同一组修饰键下不同按键（如 Cmd+C / Cmd+V）必须视作不同组合。
        for (ConfigStore.Combo c : combos) {
            if (c.key == key && c.meta == normalized) {
                toast("这个组合键已经在列表里：" + c.label());
                return;
            }
        }
        // 新加的组合默认启用
        combos.add(new ConfigStore.Combo(key, normalized, true));
        saveAndRender();
        toast("已添加 " + ConfigStore.comboLabel(key, normalized));
    }

    private void reload() {
        combos = ConfigStore.parse(ConfigStore.loadJson(this));
        render();
    }

    /**
     * Writes every combo, enabled or not, as an object whose combos array holds key, meta and
     * enabled for each entry.
     */
    private void saveAndRender() {
        try {
            JSONArray arr = new JSONArray();
            for (ConfigStore.Combo c : combos) {
                JSONObject o = new JSONObject();
                o.put("key", c.key);
                o.put("meta", c.meta);
                o.put("enabled", c.enabled);
                arr.put(o);
            }
            JSONObject root = new JSONObject();
            root.put("combos", arr);
            // A false return from saveJson and a thrown exception both only show a toast. The
            // in-memory list keeps the change, and render still runs.
            if (!ConfigStore.saveJson(this, root.toString())) {
                toast("保存失败，请检查应用存储权限");
            }
        } catch (Throwable t) {
            toast("保存失败：" + t);
        }
        render();
    }

    private void render() {
        // Rows are rebuilt from scratch each time, so each handler holds the Combo object it was
        // built for.
        listContainer.removeAllViews();
        if (combos.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("暂无组合键，点击上方“添加组合键”。");
            empty.setTextSize(14f);
            empty.setPadding(0, dp(12), 0, 0);
            listContainer.addView(empty);
            return;
        }
        for (ConfigStore.Combo combo : combos) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(8), 0, dp(8));

            CheckBox checkBox = new CheckBox(this);
            // The checked state is set before the listener is attached, so building the row does
            // not trigger a save.
            checkBox.setChecked(combo.enabled);
            checkBox.setOnCheckedChangeListener((button, checked) -> {
                // Changes the shared Combo in place, then saves the whole list.
                combo.enabled = checked;
                saveAndRender();
            });
            row.addView(checkBox);

            TextView text = new TextView(this);
            text.setTextSize(14f);
            text.setText(combo.label() + "\nkey=" + combo.key + "  meta=0x" + Integer.toHexString(combo.meta));
            text.setPadding(dp(8), 0, dp(8), 0);
            // Width 0 with weight 1 lets the label fill the space left between the checkbox and
            // the delete button.
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            row.addView(text, textLp);

            Button deleteButton = new Button(this);
            deleteButton.setText("删除");
            deleteButton.setOnClickListener(v -> {
                // Removes the entry this row was built for; the re-render then drops the row.
                combos.remove(combo);
                saveAndRender();
            });
            row.addView(deleteButton);

            listContainer.addView(row);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels; for example, 16 dp at density 2.0 gives 32 px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(density * value);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
