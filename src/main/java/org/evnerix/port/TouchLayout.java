/*
 * Holds named rectangles for the movement zone, the look zone and the buttons. Each is stored by
 * centre and size as fractions of the screen and clamped to stay on it. Layouts are built in code
 * or decoded from a semicolon-separated string with an optional "v2" marker. They can be merged
 * with overlay, converted from safe-area to full-width fractions, and written back with encode.
 * When decoding, unknown names and non-finite or non-positive values are skipped, but put rejects
 * them with an exception.
 */
package org.evnerix.port;

import java.util.LinkedHashMap;
import java.util.Map;

/** Positions of the virtual touch controls, as fractions of the screen. */
final class TouchLayout {
    static final String MOVE = "movement";
    static final String LOOK = "look";
    static final String[] BUTTONS = {
            "menu", "body", "journal", "map", "jump", "skip", "use", "paint",
            "locate", "slow", "fast"
    };

    static final class Rect {
        final float x;
        final float y;
        final float width;
        final float height;

        Rect(float x, float y, float width, float height) {
            // Sizes are clamped to 0.025..1 first, then the centre is clamped so the whole
            // rectangle stays inside 0..1; for example, width 0.4 at x 0.1 moves x to 0.2.
            this.width = Math.max(0.025f, Math.min(1, width));
            this.height = Math.max(0.025f, Math.min(1, height));
            this.x = Math.max(this.width / 2, Math.min(1 - this.width / 2, x));
            this.y = Math.max(this.height / 2, Math.min(1 - this.height / 2, y));
        }

        /**
         * Edges count as inside, and x and y are centres, not corners.
         */
        boolean contains(float screenX, float screenY) {
            return Math.abs(screenX - x) <= width / 2 && Math.abs(screenY - y) <= height / 2;
        }
    }

    /**
     * Insertion order is kept, so encode writes entries in the order they were added.
     */
    private final Map<String, Rect> entries = new LinkedHashMap<>();

    /** Set when the layout was decoded from a string without a version marker. */
    boolean legacy;

    TouchLayout() {}

    private static final String VERSION = "v2";

    TouchLayout(String encoded) {
        // Null or oversized input yields an empty, non-legacy layout.
        if (encoded == null || encoded.length() > 8192) return;
        var version = 0;
        for (var item : encoded.split(";")) {
            // The marker may appear at any position. A later item with a name already seen
            // replaces the earlier one.
            if (item.equals(VERSION)) {
                version = 1;
                continue;
            }
            var values = item.split(",");
            // Malformed items are skipped silently, so a partly corrupt string still keeps its
            // valid entries.
            if (values.length != 5 || !known(values[0])) continue;
            try {
                var x = Float.parseFloat(values[1]);
                var y = Float.parseFloat(values[2]);
                var width = Float.parseFloat(values[3]);
                var height = Float.parseFloat(values[4]);
                // parseFloat accepts NaN and Infinity, so finiteness is checked here before put,
                // which would otherwise throw.
                if (finite(x) && finite(y) && finite(width) && finite(height) &&
                        width > 0 && height > 0) put(values[0], x, y, width, height);
            } catch (NumberFormatException ignored) {}
        }
        legacy = version == 0 && !entries.isEmpty();
    }

    private static boolean finite(float value) { return !Float.isNaN(value) && !Float.isInfinite(value); }

    private static boolean known(String name) {
        if (MOVE.equals(name) || LOOK.equals(name)) return true;
        for (var button : BUTTONS) if (button.equals(name)) return true;
        return false;
    }

    Rect get(String name) { return entries.get(name); }

    boolean isEmpty() { return entries.isEmpty(); }

    void put(String name, float x, float y, float width, float height) {
        if (!known(name) || !finite(x) || !finite(y) || !finite(width) || !finite(height) ||
                width <= 0 || height <= 0) throw new IllegalArgumentException(
                "Invalid touch rectangle: " + name);
        // Replaces any existing rectangle of the same name.
        entries.put(name, new Rect(x, y, width, height));
    }

    void remove(String name) { entries.remove(name); }

    /**
     * Rect fields are final, so sharing the instances lets neither layout change the other's
     * rectangles.
     */
    TouchLayout copy() {
        var copy = new TouchLayout();
        copy.entries.putAll(entries);
        copy.legacy = legacy;
        return copy;
    }

    /**
     * Entries in other replace those with the same name, other names are kept, and legacy is left
     * unchanged.
     */
    void overlay(TouchLayout other) { entries.putAll(other.entries); }

    /**
     * Converts horizontal positions and widths given as fractions of the safe area
     * between the left and right insets into fractions of the full display width.
     */
    TouchLayout fromSafeArea(int leftInset, int rightInset, int displayWidth) {
        var result = new TouchLayout();
        // For example, insets of 100 and 100 on a 1000-wide display give safeWidth 800, so x 0.5
        // stays 0.5 and width 0.4 becomes 0.32. The max guards against zero or negative widths,
        // and put clamps the results again.
        var safeWidth = Math.max(1, displayWidth - leftInset - rightInset);
        var currentWidth = Math.max(1, displayWidth);
        for (var entry : entries.entrySet()) {
            var rect = entry.getValue();
            result.put(entry.getKey(),
                    (leftInset + rect.x * safeWidth) / currentWidth,
                    rect.y, rect.width * safeWidth / currentWidth, rect.height);
        }
        return result;
    }

    String encode() {
        // An empty layout encodes to an empty string, which decodes back to an empty layout.
        if (entries.isEmpty()) return "";
        var result = new StringBuilder(VERSION).append(';');
        for (var entry : entries.entrySet()) {
            var rect = entry.getValue();
            result.append(entry.getKey()).append(',').append(rect.x).append(',')
                    .append(rect.y).append(',').append(rect.width).append(',')
                    .append(rect.height).append(';');
        }
        return result.toString();
    }

    static TouchLayout zones(boolean leftHanded) {
        var layout = new TouchLayout();
        // At full height, the movement zone spans 0..0.4 and the look zone 0.4..1. Left-handed use
        // mirrors this to 0.6..1 and 0..0.6.
        layout.put(MOVE, leftHanded ? .80f : .20f, .50f, .40f, 1);
        layout.put(LOOK, leftHanded ? .30f : .70f, .50f, .60f, 1);
        return layout;
    }
}
