/*
 * Keeps the combo list as one JSON file in the app's files directory, parses it into Combo
 * objects, and names combos for display.
 */
package io.github.talnevex.keybridge;

import android.content.Context;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConfigStore {
    private static final String FILE = "keybridge.json";

    /** The stored JSON, or an empty string when nothing is stored yet or it can't be read. */
    static String loadJson(Context context) {
        try {
            return new String(Files.readAllBytes(new File(context.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** The combos of {"combos":[{"key","meta","enabled"}]}; an empty list when there are none. */
    static List<Combo> parse(String json) {
        List<Combo> combos = new ArrayList<>();
        try {
            JSONArray arr = new JSONObject(json).getJSONArray("combos");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                combos.add(new Combo(o.getInt("key"), o.getInt("meta"), o.optBoolean("enabled", true)));
            }
            return combos;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /** Writes the JSON; false when the write fails. */
    static boolean saveJson(Context context, String json) {
        try {
            Files.write(new File(context.getFilesDir(), FILE).toPath(), json.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Modifiers in the order Cmd, Ctrl, Alt, Shift, then the key, e.g. "Cmd+F". */
    static String comboLabel(int key, int meta) {
        StringBuilder sb = new StringBuilder();
        if ((meta & KeyEvent.META_META_ON) != 0) sb.append("Cmd+");
        if ((meta & KeyEvent.META_CTRL_ON) != 0) sb.append("Ctrl+");
        if ((meta & KeyEvent.META_ALT_ON) != 0) sb.append("Alt+");
        if ((meta & KeyEvent.META_SHIFT_ON) != 0) sb.append("Shift+");
        return sb.append(keyName(key)).toString();
    }

    /** The KEYCODE_ constant's name without its prefix, e.g. "F"; the number when none matches. */
    private static String keyName(int key) {
        for (Field f : KeyEvent.class.getFields()) {
            try {
                if (f.getName().startsWith("KEYCODE_") && f.getType() == int.class && f.getInt(null) == key) {
                    return f.getName().substring("KEYCODE_".length());
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return String.valueOf(key);
    }

    static class Combo {
        final int key;
        final int meta;
        boolean enabled;

        Combo(int key, int meta, boolean enabled) {
            this.key = key;
            this.meta = meta;
            this.enabled = enabled;
        }

        String label() {
            return comboLabel(key, meta);
        }
    }
}
