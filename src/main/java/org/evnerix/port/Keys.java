/*
 * Translates Android key codes and key names into the numeric codes the game's key input takes,
 * with negative values for mouse buttons and 0 for anything unknown. A static table built once
 * holds the key-code mapping. dik reads it directly, and forName resolves letters, digits and F1
 * to F12 through that same table and other names through a fixed switch.
 */
package org.evnerix.port;

import android.util.SparseIntArray;
import android.view.KeyEvent;

import java.util.Locale;

final class Keys {
    static final int MOUSE_LEFT = -1;
    static final int MOUSE_RIGHT = -2;

    /**
     * Keyed by Android KeyEvent code; a missing entry reads as 0.
     */
    private static final SparseIntArray DIK = new SparseIntArray();

    static {
        // Listed in alphabetical order because KEYCODE_A to KEYCODE_Z are consecutive: KEYCODE_C
        // is KEYCODE_A + 2 and gets letters[2], 46.
        int[] letters = {30, 48, 46, 32, 18, 33, 34, 35, 23, 36, 37, 38,
                50, 49, 24, 25, 16, 19, 31, 20, 22, 47, 17, 45, 21, 44};
        for (int i = 0; i < 26; i++) DIK.put(KeyEvent.KEYCODE_A + i, letters[i]);
        // KEYCODE_0 is set apart; 1 to 9 map to i + 1, so KEYCODE_1 gives 2 and KEYCODE_9 gives
        // 10.
        DIK.put(KeyEvent.KEYCODE_0, 11);
        for (int i = 1; i <= 9; i++) DIK.put(KeyEvent.KEYCODE_0 + i, i + 1);
        // F1 to F10 take consecutive values 59 to 68, while F11 and F12 jump to 87 and 88.
        int[] f = {59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 87, 88};
        for (int i = 0; i < 12; i++) DIK.put(KeyEvent.KEYCODE_F1 + i, f[i]);
        // Both Enter keys share code 28, so the game cannot tell them apart.
        for (int[] pair : new int[][]{
                {KeyEvent.KEYCODE_SPACE, 57},
                {KeyEvent.KEYCODE_ENTER, 28}, {KeyEvent.KEYCODE_NUMPAD_ENTER, 28},
                {KeyEvent.KEYCODE_ESCAPE, 1},
                {KeyEvent.KEYCODE_TAB, 15},
                {KeyEvent.KEYCODE_DEL, 14},
                {KeyEvent.KEYCODE_SHIFT_LEFT, 42},
                {KeyEvent.KEYCODE_SHIFT_RIGHT, 54},
                {KeyEvent.KEYCODE_CTRL_LEFT, 29},
                {KeyEvent.KEYCODE_CTRL_RIGHT, 157},
                {KeyEvent.KEYCODE_ALT_LEFT, 56},
                {KeyEvent.KEYCODE_ALT_RIGHT, 184},
                {KeyEvent.KEYCODE_DPAD_UP, 200},
                {KeyEvent.KEYCODE_DPAD_DOWN, 208},
                {KeyEvent.KEYCODE_DPAD_LEFT, 203},
                {KeyEvent.KEYCODE_DPAD_RIGHT, 205},
                {KeyEvent.KEYCODE_MINUS, 12},
                {KeyEvent.KEYCODE_EQUALS, 13},
                {KeyEvent.KEYCODE_LEFT_BRACKET, 26},
                {KeyEvent.KEYCODE_RIGHT_BRACKET, 27},
                {KeyEvent.KEYCODE_BACKSLASH, 43},
                {KeyEvent.KEYCODE_SEMICOLON, 39},
                {KeyEvent.KEYCODE_APOSTROPHE, 40},
                {KeyEvent.KEYCODE_COMMA, 51},
                {KeyEvent.KEYCODE_PERIOD, 52},
                {KeyEvent.KEYCODE_GRAVE, 41}, {KeyEvent.KEYCODE_SLASH, 53},
                {KeyEvent.KEYCODE_PAGE_UP, 201},
                {KeyEvent.KEYCODE_PAGE_DOWN, 209},
                {KeyEvent.KEYCODE_MOVE_HOME, 199},
                {KeyEvent.KEYCODE_MOVE_END, 207},
                {KeyEvent.KEYCODE_INSERT, 210},
                {KeyEvent.KEYCODE_FORWARD_DEL, 211},
                {KeyEvent.KEYCODE_CAPS_LOCK, 58},
                {KeyEvent.KEYCODE_NUM_LOCK, 69},
                {KeyEvent.KEYCODE_SCROLL_LOCK, 70},
                {KeyEvent.KEYCODE_BREAK, 197},
                {KeyEvent.KEYCODE_SYSRQ, 183},
                {KeyEvent.KEYCODE_NUMPAD_DIVIDE, 181},
                {KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 55},
                {KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 74},
                {KeyEvent.KEYCODE_NUMPAD_ADD, 78},
                {KeyEvent.KEYCODE_NUMPAD_DOT, 83}}) {
            DIK.put(pair[0], pair[1]);
        }
        // Indexed from NUMPAD_0 upward and not ascending: NUMPAD_0 maps to 82 and NUMPAD_7 to 71.
        int[] numpad = {82, 79, 80, 81, 75, 76, 77, 71, 72, 73};
        for (int i = 0; i < 10; i++) DIK.put(KeyEvent.KEYCODE_NUMPAD_0 + i, numpad[i]);
    }

    private Keys() {
    }

    /**
     * 0 means no entry, so callers must treat it as unmapped.
     */
    static int dik(int keyCode) {
        return DIK.get(keyCode, 0);
    }

    /**
     * Case is ignored under Locale.ROOT. "A" becomes KEYCODE_A and then 30, and "F5" becomes
     * KEYCODE_F1 + 4 and then 63. "f13" and "fx" fall through to the switch and return 0, and a
     * lone "f" is handled as a letter.
     */
    static int forName(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.length() == 1) {
            char c = n.charAt(0);
            if (c >= 'a' && c <= 'z') return DIK.get(KeyEvent.KEYCODE_A + (c - 'a'), 0);
            if (c >= '0' && c <= '9') return DIK.get(KeyEvent.KEYCODE_0 + (c - '0'), 0);
        }
        if (n.length() >= 2 && n.charAt(0) == 'f') {
            try {
                int f = Integer.parseInt(n.substring(1));
                if (f >= 1 && f <= 12) return DIK.get(KeyEvent.KEYCODE_F1 + f - 1, 0);
            } catch (NumberFormatException ignored) {
            }
        }
        // These values repeat the table's entries so both routes agree; "mbutton" gives -3, which
        // has no constant here.
        switch (n) {
            case "space":
                return 57;
            case "return":
                return 28;
            case "escape":
                return 1;
            case "tab":
                return 15;
            case "lctrl":
                return 29;
            case "rctrl":
                return 157;
            case "lshift":
                return 42;
            case "rshift":
                return 54;
            case "lalt":
                return 56;
            case "ralt":
                return 184;
            case "delete":
                return 211;
            case "insert":
                return 210;
            case "home":
                return 199;
            case "end":
                return 207;
            case "pgup":
                return 201;
            case "pgdn":
                return 209;
            case "up":
                return 200;
            case "down":
                return 208;
            case "left":
                return 203;
            case "right":
                return 205;
            case "back":
                return 14;
            case "lbutton":
                return MOUSE_LEFT;
            case "rbutton":
                return MOUSE_RIGHT;
            case "mbutton":
                return -3;
            default:
                return 0;
        }
    }
}
