/*
 * Keeps the port's user settings as mutable fields and moves them between three places: the app's
 * private SharedPreferences file, a map of "Port…" properties handed to the game, and the game's
 * own settings text read back from a file. The constructor loads every persisted field from
 * preferences with a default and partial clamping, and save writes the same keys back. gameProps
 * encodes booleans as digits and scale factors as whole percents, and loadFromGame parses those
 * names back with range checks, keeping the current value whenever a key is absent or unreadable.
 * Static helpers pick refresh rates and display modes, derive render and game sizes from the
 * screen, and look up interface strings in a four-language table. Static state shared by all
 * callers holds the language choice and the lazily fetched hint texts.
 */
package org.evnerix.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Display;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Every instance carries its own copy of the settings in package-visible fields: a caller changes
 * a field and then calls save to keep it. The static members further down are shared by all
 * instances and need no instance at all.
 */
final class Settings {
    /**
     * Private preferences file named "touch". The constructor and save must use identical key
     * strings, or a value is written under one key and read back as the default from another.
     */
    private final SharedPreferences prefs;

    float gyroSpeed;
    /**
     * Defaults to 1. The constructor and save never touch this field or invertMouse; only loadLook
     * sets them, so a new instance starts again at 1 and false until loadLook runs.
     */
    float mouseSensitivity = 1f;
    boolean invertMouse;

    /**
     * A factor around 1. loadFromGame keeps it in 0.7..1.5, and gameProps sends it as a percent,
     * so 1.0 becomes "100".
     */
    float buttonScale;

    /**
     * Defaults to 0.6. loadFromGame keeps it in 0.25..0.95, and gameProps sends it as a percent,
     * so 0.6 becomes "60".
     */
    float buttonOpacity;

    boolean gyro;

    boolean leftHanded;

    boolean runAtEdge;

    boolean vibration;

    boolean skipIntro;

    boolean hideCursor;

    boolean headBob;

    boolean lookAccel;

    boolean invertGyroVertical;

    /**
     * Holds one of PICK_STRIP, PICK_FAN or PICK_BOTH. loadFromGame clamps it to that 0..2 range,
     * but the constructor takes the stored int as it is.
     */
    int colorPicker;

    /**
     * Kept in 40..100 both when read from preferences and when read from the game's text.
     * gameProps sends it rounded to a whole number.
     */
    float fieldOfView;

    /**
     * Held as a factor in 1..5 but exchanged with the game as a percent in 100..500, so 2.5 here
     * is "250" there.
     */
    float veinBrightness;

    boolean debugCommands;

    boolean touchAdaptations;

    boolean showMenuButton;

    boolean showMenuLabels;

    boolean showActionButton;

    boolean showBodyButton;

    /**
     * Multiplies the screen's short side in renderSize. loadFromGame limits it to 0.5..1.5 in
     * hundredths; the constructor does not clamp the stored value.
     */
    float renderScale;

    /**
     * Divides the natural game height in gameSize, which floors it at 0.5 before dividing.
     * loadFromGame limits it to 0.7..1.5.
     */
    float uiScale;

    float subtitleSize;

    float textSize;

    boolean textContrast;

    /**
     * Clamped to 0..2 both in the constructor and in loadFromGame.
     */
    int hdr;

    /**
     * Defaults to 4. Only loadFromGame clamps it, to 0..16.
     */
    int anisotropy;

    /**
     * This flag, anisotropyDefaulted and touchHelpShown live only in preferences: gameProps does
     * not send them and loadFromGame does not read them. Their preference keys are
     * "gameSensitivityDefaulted" and "anisotropyDefaulted4".
     */
    boolean sensitivityDefaulted;

    boolean anisotropyDefaulted;

    boolean touchHelpShown;

    int textureQuality;

    int lightmapQuality;

    /**
     * Defaults to 44. After loadFromGame it is always either 22 or 44.
     */
    int soundRate;

    /**
     * The constructor keeps it non-negative, and save persists it. It does not appear in gameProps
     * or loadFromGame.
     */
    int fpsLimit;

    boolean reflections;

    /**
     * Each field is read with the default shown. A key that was never written yields that default,
     * while fieldOfView, veinBrightness, subtitleSize, textSize, hdr, lightmapQuality and fpsLimit
     * are also pulled into range here. Every other value is taken exactly as stored.
     */
    Settings(Context context) {
        prefs = context.getSharedPreferences("touch", Context.MODE_PRIVATE);
        gyroSpeed = prefs.getFloat("gyroSpeed", 1f);
        buttonScale = prefs.getFloat("buttonScale", 1f);
        buttonOpacity = prefs.getFloat("buttonOpacity", 0.6f);
        gyro = prefs.getBoolean("gyro", false);
        leftHanded = prefs.getBoolean("leftHanded", false);
        runAtEdge = prefs.getBoolean("runAtEdge", true);
        vibration = prefs.getBoolean("vibration", true);
        skipIntro = prefs.getBoolean("skipIntro", false);
        hideCursor = prefs.getBoolean("hideCursor", true);
        headBob = prefs.getBoolean("headBob", false);
        lookAccel = prefs.getBoolean("lookAccel", true);
        // The preference key differs from the field name. Renaming the key would make every
        // existing install fall back to true.
        invertGyroVertical = prefs.getBoolean("gyroInvertV", true);
        colorPicker = prefs.getInt("colorPicker", PICK_BOTH);
        // A stored 120 becomes 100, a stored 30 becomes 40, and a stored NaN or infinity becomes
        // the default 55.
        fieldOfView = bounded(prefs.getFloat("fieldOfView", 55f), 55f, 40f, 100f);
        // A stored 0.5 becomes 1, and a stored 7 becomes 5.
        veinBrightness = bounded(prefs.getFloat("veinBrightness", 1f), 1f, 1f, 5f);
        debugCommands = prefs.getBoolean("debugCommands", false);
        touchAdaptations = prefs.getBoolean("touchAdaptations", true);
        showMenuButton = prefs.getBoolean("showMenuButton", true);
        showMenuLabels = prefs.getBoolean("showMenuLabels", true);
        showActionButton = prefs.getBoolean("showActionButton", false);
        showBodyButton = prefs.getBoolean("showBodyButton", true);
        renderScale = prefs.getFloat("renderScale", 1f);
        uiScale = prefs.getFloat("uiScale", 1f);
        // The 1..1.5 range matches loadFromGame's 100..150 percent range for the same setting, and
        // the next line does the same for textSize.
        subtitleSize = bounded(prefs.getFloat("subtitleSize", 1f), 1f, 1f, 1.5f);
        textSize = bounded(prefs.getFloat("textSize", 1f), 1f, 1f, 1.5f);
        textContrast = prefs.getBoolean("textContrast", true);
        // A stored 5 becomes 2, and a stored -1 becomes 0.
        hdr = Math.max(0, Math.min(2, prefs.getInt("hdr", 2)));
        anisotropy = prefs.getInt("anisotropy", 4);
        textureQuality = prefs.getInt("textureQuality", 0);
        // Same 0..2 clamp as hdr, matching the range loadFromGame enforces.
        lightmapQuality = Math.max(0, Math.min(2, prefs.getInt("lightmapQuality", 0)));
        soundRate = prefs.getInt("soundRate", 44);
        // A negative value becomes 0. There is no upper limit.
        fpsLimit = Math.max(0, prefs.getInt("fpsLimit", 0));
        reflections = prefs.getBoolean("reflections", true);
        sensitivityDefaulted = prefs.getBoolean("gameSensitivityDefaulted", false);
        anisotropyDefaulted = prefs.getBoolean("anisotropyDefaulted4", false);
        touchHelpShown = prefs.getBoolean("touchHelpShown", false);
    }

    /**
     * Writes back every field the constructor reads, under the same keys, without clamping
     * anything. apply updates the in-memory preferences at once and writes to disk in the
     * background, reporting no failure. mouseSensitivity and invertMouse are not written.
     */
    void save() {
        prefs.edit()
                .putFloat("gyroSpeed", gyroSpeed)
                .putFloat("buttonScale", buttonScale)
                .putFloat("buttonOpacity", buttonOpacity)
                .putBoolean("gyro", gyro)
                .putBoolean("leftHanded", leftHanded)
                .putBoolean("runAtEdge", runAtEdge)
                .putBoolean("vibration", vibration)
                .putBoolean("skipIntro", skipIntro)
                .putBoolean("hideCursor", hideCursor)
                .putBoolean("headBob", headBob)
                .putBoolean("lookAccel", lookAccel)
                .putBoolean("gyroInvertV", invertGyroVertical)
                .putInt("colorPicker", colorPicker)
                .putFloat("fieldOfView", fieldOfView)
                .putFloat("veinBrightness", veinBrightness)
                .putBoolean("debugCommands", debugCommands)
                .putBoolean("touchAdaptations", touchAdaptations)
                .putBoolean("showMenuButton", showMenuButton)
                .putBoolean("showActionButton", showActionButton)
                .putBoolean("showMenuLabels", showMenuLabels)
                .putBoolean("showBodyButton", showBodyButton)
                .putFloat("renderScale", renderScale)
                .putFloat("uiScale", uiScale)
                .putInt("hdr", hdr)
                .putFloat("subtitleSize", subtitleSize)
                .putFloat("textSize", textSize)
                .putBoolean("textContrast", textContrast)
                .putInt("anisotropy", anisotropy)
                .putInt("textureQuality", textureQuality)
                .putInt("lightmapQuality", lightmapQuality)
                .putInt("soundRate", soundRate)
                .putInt("fpsLimit", fpsLimit)
                .putBoolean("reflections", reflections)
                .putBoolean("gameSensitivityDefaulted", sensitivityDefaulted)
                .putBoolean("anisotropyDefaulted4", anisotropyDefaulted)
                .putBoolean("touchHelpShown", touchHelpShown)
                .apply();
    }

    /**
     * Builds the property map for the game from the current fields. The LinkedHashMap keeps
     * entries in the order they are put. Booleans become "1" or "0", and scale factors become
     * integer percents: uiScale 0.85 gives "85", veinBrightness 1 gives "100". loadFromGame parses
     * these same names and formats back.
     */
    Map<String, String> gameProps() {
        Map<String, String> props = new LinkedHashMap<>();
        props.put("PortGyro", boolToDigit(gyro));
        // Locale.ROOT keeps a dot as the decimal separator. Under a German default locale the
        // output would be "1,0", which Float.parseFloat in readFloat rejects. Only one decimal
        // survives, so 1.04 is sent as "1.0".
        props.put("PortGyroSpeed", String.format(Locale.ROOT, "%.1f", gyroSpeed));
        props.put("PortButtonSize", Integer.toString(Math.round(buttonScale * 100f)));
        props.put("PortButtonOpacity", Integer.toString(Math.round(buttonOpacity * 100f)));
        props.put("PortLeftHanded", boolToDigit(leftHanded));
        props.put("PortRunEdge", boolToDigit(runAtEdge));
        props.put("PortVibration", boolToDigit(vibration));
        props.put("PortSkipIntro", boolToDigit(skipIntro));
        props.put("PortHideCursor", boolToDigit(hideCursor));
        props.put("PortHeadBob", boolToDigit(headBob));
        props.put("PortLookAccel", boolToDigit(lookAccel));
        props.put("PortGyroInvertV", boolToDigit(invertGyroVertical));
        props.put("PortPicker", Integer.toString(colorPicker));
        // Rounded to whole degrees, so 55.4 goes out as "55" and reads back as 55.
        props.put("PortFOV", Integer.toString(Math.round(fieldOfView)));
        // A factor of 2.5 goes out as "250", and loadFromGame divides by 100 to get it back.
        props.put("PortVeinBrightness", Integer.toString(Math.round(veinBrightness * 100f)));
        props.put("PortDebugCommands", boolToDigit(debugCommands));
        props.put("PortTouchAdaptations", boolToDigit(touchAdaptations));
        // Written as the constant "0"; it is tied to no field, and loadFromGame does not read it.
        props.put("PortBodyPut", "0");
        props.put("PortShowMenuButton", boolToDigit(showMenuButton));
        props.put("PortShowMenuLabels", boolToDigit(showMenuLabels));
        props.put("PortShowActionButton", boolToDigit(showActionButton));
        props.put("PortShowBodyButton", boolToDigit(showBodyButton));
        // renderScale 0.75 goes out as "75", and readInt with a division by 100 turns it back into
        // 0.75.
        props.put("PortRenderScale", Integer.toString(Math.round(renderScale * 100f)));
        props.put("PortUIScale", Integer.toString(Math.round(uiScale * 100f)));
        props.put("PortSubtitleSize", Integer.toString(Math.round(subtitleSize * 100f)));
        props.put("PortTextSize", Integer.toString(Math.round(textSize * 100f)));
        props.put("PortTextContrast", boolToDigit(textContrast));

        // These integers go out exactly as stored, for example "2" for hdr and "44" for soundRate.
        props.put("PortHDR", Integer.toString(hdr));
        props.put("PortAnisotropy", Integer.toString(anisotropy));
        props.put("PortTextureQuality", Integer.toString(textureQuality));
        props.put("PortLightmapQuality", Integer.toString(lightmapQuality));
        props.put("PortSoundRate", Integer.toString(soundRate));
        props.put("PortReflections", boolToDigit(reflections));
        return props;
    }

    /**
     * Reads only the mouse look values from the game's settings text. When the text is empty the
     * method returns and both fields stay as they were. Otherwise an absent or unparsable key
     * keeps the current value, and sensitivity is clamped to 0.01..20, so "35" becomes 20.
     */
    void loadLook(File gameSettings) {
        String text = GameActivity.Release.read(gameSettings);
        if (text.isEmpty()) return;
        mouseSensitivity = readFloat(text, "MouseSensitivity", mouseSensitivity, 0.01f, 20f);
        invertMouse = readBool(text, "InvertMouse", invertMouse);
    }

    /**
     * The inverse of gameProps. Each Port key is parsed and clamped, and a missing or unreadable
     * key falls back to the field's current value, so this overlays whatever the game text holds
     * onto the values from preferences. It changes fields only; a caller must call save to persist
     * them.
     */
    void loadFromGame(File gameSettings) {
        String text = GameActivity.Release.read(gameSettings);
        if (text.isEmpty()) return;
        gyro = readBool(text, "PortGyro", gyro);
        gyroSpeed = readFloat(text, "PortGyroSpeed", gyroSpeed, 0.1f, 3f);
        // readPercent takes either form: "80" and "0.8" both give 0.8, and "200" is capped to 1.5.
        buttonScale = readPercent(text, "PortButtonSize", buttonScale, 70, 150);
        buttonOpacity = readPercent(text, "PortButtonOpacity", buttonOpacity, 25, 95);
        leftHanded = readBool(text, "PortLeftHanded", leftHanded);
        runAtEdge = readBool(text, "PortRunEdge", runAtEdge);
        vibration = readBool(text, "PortVibration", vibration);
        skipIntro = readBool(text, "PortSkipIntro", skipIntro);
        hideCursor = readBool(text, "PortHideCursor", hideCursor);
        headBob = readBool(text, "PortHeadBob", headBob);
        lookAccel = readBool(text, "PortLookAccel", lookAccel);
        invertGyroVertical = readBool(text, "PortGyroInvertV", invertGyroVertical);
        // Relies on the picker constants being the contiguous values 0..2.
        colorPicker = readInt(text, "PortPicker", colorPicker, PICK_STRIP, PICK_BOTH);
        fieldOfView = readFloat(text, "PortFOV", fieldOfView, 40f, 100f);
        // The fallback is turned into a percent first, so an absent key returns the current factor
        // after the division (2 becomes 200, then 2). A value of "50" is raised to 100 and gives
        // 1.
        veinBrightness = readFloat(text, "PortVeinBrightness", veinBrightness * 100f, 100f, 500f) / 100f;
        debugCommands = readBool(text, "PortDebugCommands", debugCommands);
        touchAdaptations = readBool(text, "PortTouchAdaptations", touchAdaptations);
        showMenuButton = readBool(text, "PortShowMenuButton", showMenuButton);
        showMenuLabels = readBool(text, "PortShowMenuLabels", showMenuLabels);
        showActionButton = readBool(text, "PortShowActionButton", showActionButton);
        showBodyButton = readBool(text, "PortShowBodyButton", showBodyButton);
        // readInt rounds the percent, so "74.6" gives 75 and then 0.75, and "200" gives 150 and
        // then 1.5. An absent key still passes through this rounding, which snaps the current
        // value to hundredths.
        renderScale = readInt(text, "PortRenderScale", Math.round(renderScale * 100f), 50, 150) / 100f;
        uiScale = readInt(text, "PortUIScale", Math.round(uiScale * 100f), 70, 150) / 100f;
        // "125" gives 1.25, and "90" is raised to 100 and gives 1. textSize on the next line
        // follows the same path.
        subtitleSize = readFloat(text, "PortSubtitleSize", subtitleSize * 100f, 100f, 150f) / 100f;
        textSize = readFloat(text, "PortTextSize", textSize * 100f, 100f, 150f) / 100f;
        textContrast = readBool(text, "PortTextContrast", textContrast);

        hdr = readInt(text, "PortHDR", hdr, 0, 2);
        anisotropy = readInt(text, "PortAnisotropy", anisotropy, 0, 16);
        // Only 0 or 1 is accepted, so a stored 2 becomes 1.
        textureQuality = readInt(text, "PortTextureQuality", textureQuality, 0, 1);
        lightmapQuality = readInt(text, "PortLightmapQuality", lightmapQuality, 0, 2);
        soundRate = readInt(text, "PortSoundRate", soundRate, 22, 44);
        // Snaps the clamped value to one of the two supported rates: 32 gives 22, while 33 and 40
        // give 44.
        soundRate = soundRate >= 33 ? 44 : 22;
        reflections = readBool(text, "PortReflections", reflections);
    }

    private static String boolToDigit(boolean value) {
        return value ? "1" : "0";
    }

    private static String formatFloat(float value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * An empty value keeps the fallback. "0" or "false" in any letter case gives false, and
     * anything else, such as "1", "true", "yes" or "2", gives true. Unlike the number readers,
     * this catches no exceptions.
     */
    private static boolean readBool(String text, String name, boolean fallback) {
        String value = Profile.prop(text, name);
        return value.isEmpty() ? fallback
                : !value.equals("0") && !value.equalsIgnoreCase("false");
    }

    /**
     * Float.parseFloat throws on empty or malformed text. The catch turns that, and any other
     * runtime exception from the lookup, into the fallback. Parsed "NaN" or "Infinity" also yield
     * the fallback through bounded, and any other number is clamped.
     */
    private static float readFloat(String text, String name, float fallback, float min, float max) {
        try {
            String value = Profile.prop(text, name);
            return bounded(Float.parseFloat(value), fallback, min, max);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Clamps a finite value to min..max, so bounded(7, 1, 1, 5) is 5. NaN and either infinity are
     * replaced by the fallback, which is returned without being clamped.
     */
    private static float bounded(float value, float fallback, float min, float max) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return fallback;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Produces a factor on a hundredths grid. A parsed NaN is not 3 or less and rounds to 0, so it
     * lands on min: for button size that is 0.7, not the fallback.
     */
    private static float readPercent(String text, String name, float fallback, int min, int max) {
        try {
            String value = Profile.prop(text, name);
            float parsed = Float.parseFloat(value);
            if (parsed <= 3f) parsed *= 100f;  // values up to 3 are fractions, not percents
            // Rounds to a whole percent, clamps and scales down: "1.234" becomes 123.4, then 123,
            // then 1.23. "3" becomes 300 and is capped at max, while "3.5" is taken as 3.5
            // percent, rounds to 4 and is raised to min.
            return Math.max(min, Math.min(max, Math.round(parsed))) / 100f;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Parsing as a float lets "16.0" and "3.6" through; the latter rounds to 4. NaN rounds to 0
     * and "Infinity" to Integer.MAX_VALUE, and both are then clamped into min..max instead of
     * falling back.
     */
    private static int readInt(String text, String name, int fallback, int min, int max) {
        try {
            String value = Profile.prop(text, name);
            return Math.max(min, Math.min(max, Math.round(Float.parseFloat(value))));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // Joins the size, interface and graphics settings into one comparable key.
    String startKey() {
        // Scales are rounded to tenths, so 0.75 and 0.8 both give 8, and a change between them
        // leaves the key unchanged. The defaults give "10/10/2/4/0/0/44/100/100/true".
        return Math.round(renderScale * 10f) + "/" + Math.round(uiScale * 10f)
                + "/" + hdr + "/" + anisotropy
                + "/" + textureQuality + "/" + lightmapQuality + "/" + soundRate
                + "/" + Math.round(subtitleSize * 100f) + "/" + Math.round(textSize * 100f)
                + "/" + textContrast;
    }

    // Refresh rates offered at the current resolution, highest first.
    static int[] refreshRates(Display display) {
        // The reversed comparator sorts highest first, and the set drops duplicate rates.
        TreeSet<Integer> rates = new TreeSet<>(Collections.reverseOrder());
        Display.Mode current = display.getMode();
        // Modes at other physical resolutions are skipped, even when they offer higher rates.
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                // Rounding merges near-equal rates, so 59.94 and 60.0 both become a single 60.
                rates.add(Math.round(mode.getRefreshRate()));
            }
        }
        rates.add(Math.round(current.getRefreshRate()));    // the current rate is always listed
        // Copies the set into an int array in its descending order.
        int[] result = new int[rates.size()];
        int i = 0;
        for (int rate : rates) result[i++] = rate;
        return result;
    }

    // The mode for a listed rate: the current resolution at that rate.
    static Display.Mode modeFor(Display display, int refreshRate) {
        Display.Mode current = display.getMode();
        // Matches on the same rounding refreshRates uses, and the first matching mode in
        // getSupportedModes order wins. It returns null when no mode matches, for example for a
        // rate not taken from refreshRates.
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()
                    && Math.round(mode.getRefreshRate()) == refreshRate) {
                return mode;
            }
        }
        return null;
    }

    /**
     * Returns an even {width, height} with at least 640 by 360, keeping the screen's aspect ratio
     * unless a minimum applies. On a 2400×1080 screen, a scale of 1 gives 2400×1080 and a scale of
     * 0.75 gives 1800×810.
     */
    int[] renderSize(int screenWidth, int screenHeight) {
        int longSide = Math.max(screenWidth, screenHeight);
        int shortSide = Math.min(screenWidth, screenHeight);
        // "& ~1" clears the lowest bit, so an odd 811 becomes 810.
        int height = Math.max(360, Math.round(shortSide * renderScale)) & ~1;
        // A square 1000×1000 screen at scale 0.5 gives a height of 500, but the width is raised to
        // 640, changing the aspect ratio.
        int width = Math.max(640, Math.round(height * (longSide / (float) shortSide))) & ~1;
        return new int[]{width, height};
    }

    // The game's screen size from the density, kept between 480 and 1080 lines and divided by
    // the interface scale.
    int[] gameSize(int screenWidth, int screenHeight, float density) {
        // Works from the screen's short side divided by the density, with density floored at 0.5
        // so that a zero cannot divide.
        int longSide = Math.max(screenWidth, screenHeight);
        int shortSide = Math.min(screenWidth, screenHeight);
        // With 2400×1080 at density 2.625: 1080 / 2.625 × 1.46 is about 600.7, which is inside
        // 480..1080. A uiScale of 1 then gives a height of 600 and a width of 1332; a uiScale of
        // 1.5 gives 400 and 888.
        float natural = Math.max(480f, Math.min(1080f, shortSide / Math.max(0.5f, density) * 1.46f));
        int height = Math.max(360, Math.round(natural / Math.max(0.5f, uiScale))) & ~1;
        // Unlike renderSize there is no width minimum; the width simply follows the screen's
        // aspect ratio and is made even.
        int width = Math.round((float) height * longSide / shortSide) & ~1;
        return new int[]{width, height};
    }

    /**
     * Null until loadGameTexts succeeds. It is shared by every caller of gameText.
     */
    private static String[] gameTexts;

    static boolean legacyGame;

    // Hint texts from the native side, fetched once and cached.
    static void loadGameTexts() {
        // The null check makes this a one-time fetch. If the native call returns null, the next
        // call tries again.
        if (gameTexts == null) gameTexts = GameActivity.nativeHintTexts();
    }

    // Empty when the texts are not loaded or the index is out of range.
    static String gameText(int index) {
        // Surrounding whitespace is trimmed from the returned text.
        return gameTexts != null && index >= 0 && index < gameTexts.length
                ? gameTexts[index].trim() : "";
    }

    /**
     * The order 0, 1, 2 matches rows T_PICK_STRIP, T_PICK_FAN and T_PICK_BOTH, and loadFromGame
     * clamps colorPicker to PICK_STRIP..PICK_BOTH.
     */
    static final int PICK_STRIP = 0;
    static final int PICK_FAN = 1;
    static final int PICK_BOTH = 2;

    /**
     * When both this and portLanguage are empty, language() falls through to the device language.
     */
    static String gameLanguage = "";
    static String portLanguage = "";  // empty means follow the game

    /**
     * Picks portLanguage when it is set, else gameLanguage, lower-cased. The checks run in order:
     * a "ru" prefix, "uk" or "be" map to "ru"; "de" or "german" prefixes to "de"; "pl" or "polish"
     * to "pl"; any "en" prefix, including "english", to "en". "ukrainian" matches none of them.
     */
    static String language() {
        String value = (portLanguage.isEmpty() ? gameLanguage : portLanguage).toLowerCase(Locale.ROOT);
        if (value.startsWith("ru") || value.equals("uk") || value.equals("be")) return "ru";
        if (value.startsWith("de") || value.startsWith("german")) return "de";
        if (value.startsWith("pl") || value.startsWith("polish")) return "pl";
        if (value.startsWith("en")) return "en";
        // Any other value returns the device's ISO language code unchanged, for example "fr".
        return Locale.getDefault().getLanguage();
    }

    /**
     * Each row lists one string in four columns, English, Russian, German and Polish, in the order
     * text() indexes them. A row's position is its T_ constant, so inserting or removing a row
     * shifts every later constant. The last row carries a %s placeholder for String.format.
     */
    private static final String[][] TEXTS = {
            {"Load the quick save?", "Загрузить быстрое сохранение?", "Schnellspeicherstand laden?", "Wczytać szybki zapis?"},
            {"Additional settings", "Дополнительные настройки", "Weitere Einstellungen", "Dodatkowe ustawienia"},
            {"Skip the opening videos", "Пропускать начальные ролики", "Startvideos überspringen", "Pomijaj filmy początkowe"},
            {"Hide the game's cursor", "Скрывать курсор игры", "Spielcursor ausblenden", "Ukryj kursor gry"},
            {"Wide picture (Hor+)", "Широкий экран (Hor+)", "Breitbild (Hor+)", "Szeroki obraz (Hor+)"},
            {"Render scale", "Масштаб рендеринга", "Renderskalierung", "Skala renderowania"},
            {"Interface scale", "Масштаб интерфейса", "Oberflächenskalierung", "Skala interfejsu"},
            {"Choosing a colour", "Выбор цвета", "Farbwahl", "Wybór koloru"},
            {"Strip by the brush", "Полоса у кисти", "Leiste am Pinsel", "Pasek przy pędzlu"},
            {"Fan from the brush", "Веер от кисти", "Fächer vom Pinsel", "Wachlarz z pędzla"},
            {"Both", "Оба", "Beides", "Oba"},
            {"HDR", "HDR", "HDR", "HDR"},
            {"Off", "Выкл.", "Aus", "Wył."},
            {"Simplified", "Упрощённый", "Vereinfacht", "Uproszczony"},
            {"Full", "Полный", "Voll", "Pełny"},
            {"Anisotropic filtering", "Анизотропная фильтрация", "Anisotrope Filterung", "Filtrowanie anizotropowe"},
            {"Texture quality", "Качество текстур", "Texturqualität", "Jakość tekstur"},
            {"Lighting quality", "Качество освещения", "Beleuchtungsqualität", "Jakość oświetlenia"},
            {"Sound quality", "Качество звука", "Tonqualität", "Jakość dźwięku"},
            {"High", "Высокое", "Hoch", "Wysoka"},
            {"Medium", "Среднее", "Mittel", "Średnia"},
            {"Low", "Низкое", "Niedrig", "Niska"},
            {"Restart the game to apply", "Перезапустить игру, чтобы применить", "Spiel neu starten, um anzuwenden", "Uruchom grę ponownie, aby zastosować"},
            {"Restart now? Progress since the last save is lost.", "Перезапустить сейчас? Всё, что не сохранено, пропадёт.", "Jetzt neu starten? Nicht Gespeichertes geht verloren.", "Uruchomić ponownie? Niezapisany postęp przepadnie."},
            {"Graphics and sound (the game's configurator)", "Графика и звук (конфигуратор игры)", "Grafik und Ton (Konfigurator des Spiels)", "Grafika i dźwięk (konfigurator gry)"},
            {"Low (22 kHz)", "Низкое (22 кГц)", "Niedrig (22 kHz)", "Niska (22 kHz)"},
            {"High (44 kHz)", "Высокое (44 кГц)", "Hoch (44 kHz)", "Wysoka (44 kHz)"},
            {"Controls", "Управление", "Steuerung", "Sterowanie"},
            {"Look with the gyroscope", "Обзор гироскопом", "Umsehen per Gyroskop", "Rozglądanie żyroskopem"},
            {"Gyroscope speed", "Скорость гироскопа", "Gyroskop-Geschwindigkeit", "Szybkość żyroskopu"},
            {"Left-handed layout", "Раскладка для левши", "Linkshänder-Layout", "Układ dla leworęcznych"},
            {"Button size", "Размер кнопок", "Tastengröße", "Rozmiar przycisków"},
            {"Button opacity", "Непрозрачность кнопок", "Deckkraft der Tasten", "Krycie przycisków"},
            {"Run when the stick is at its edge", "Бег у края джойстика", "Laufen am Rand des Sticks", "Bieg przy krawędzi drążka"},
            {"Vibration", "Вибрация", "Vibration", "Wibracje"},
            {"Head bobbing", "Покачивание камеры при ходьбе", "Kopfwippen beim Gehen", "Kołysanie kamery przy chodzeniu"},
            {"Settings", "Настройки", "Einstellungen", "Ustawienia"},
            {"Faster turns on quick swipes", "Ускорение быстрого обзора", "Schnelles Umsehen beschleunigen", "Szybsze obroty przy szybkim przesunięciu"},
            {"Touch controls", "Сенсорное управление", "Touch-Steuerung", "Sterowanie dotykowe"},
            {"At the side: invisible movement area, starting under your finger. A small deflection walks, a full one runs. Swipe elsewhere to look.", "Сбоку — невидимая зона движения с центром под пальцем. Малое отклонение — ходьба, полное — бег. В остальной части экрана — обзор свайпом.", "Seitlich: unsichtbarer Bewegungsbereich mit Mitte unter dem Finger. Leicht auslenken geht, voll auslenken rennt. Anderswo wischen zum Umsehen.", "Z boku: niewidoczny obszar ruchu ze środkiem pod palcem. Małe wychylenie to chód, pełne to bieg. Przesuń gdzie indziej, aby się rozejrzeć."},
            {"After 20 seconds without touch, controls fade over 5 seconds. Touch restores them in half a second.", "Через 20 секунд без касаний кнопки плавно исчезают за 5 секунд. Касание возвращает их за полсекунды.", "Nach 20 Sekunden ohne Berührung verblassen die Tasten in 5 Sekunden. Eine Berührung zeigt sie in einer halben Sekunde wieder.", "Po 20 sekundach bez dotyku przyciski znikają przez 5 sekund. Dotknięcie przywraca je w pół sekundy."},
            {"Use: the hand (bright when the game offers it), or a finger held still on the picture: hold to take what the hero faces or draw its colour out. A tap on the helper in the middle uses too.", "Использовать: рука (яркая, когда игра предлагает) или палец, задержанный на картинке: держите — взять то, на что смотрит герой, или высасывать цвет. Тап по подсказке в центре — тоже.", "Benutzen: die Hand (hell, wenn das Spiel es anbietet) oder ein still gehaltener Finger: halten nimmt, worauf der Held blickt, oder saugt seine Farbe. Tippen auf den Hinweis in der Mitte benutzt auch.", "Użyj: ręka (jasna, gdy gra to proponuje) lub palec przytrzymany na obrazie: trzymaj, by wziąć to, na co patrzy bohater, lub wysysać kolor. Dotknięcie podpowiedzi na środku też używa."},
            {"The brush: a tap takes it up or puts it down; held, it paints while you hold it and fans out the colours. Beside the brush a swipe changes colour. Tap with a second finger to cancel a glyph and keep the brush.", "Кисть: тап — взять или убрать; удержание — рисовать, пока держишь, и веер цветов. У кисти свайп меняет цвет. Тап вторым пальцем отменяет знак, оставляя кисть в руке.", "Der Pinsel: Tippen nimmt ihn auf oder legt ihn weg; gehalten malt er, solange man hält, mit dem Farbfächer. Neben dem Pinsel wechselt Wischen die Farbe. Mit einem zweiten Finger tippen verwirft das Zeichen und behält den Pinsel.", "Pędzel: dotknięcie bierze go lub odkłada; przytrzymany maluje, póki trzymasz, i rozkłada wachlarz kolorów. Obok pędzla przesunięcie zmienia kolor. Dotknięcie drugim palcem anuluje znak i pozostawia pędzel."},
            {"Tap dialogue to advance; hold to keep skipping lines. Tap a full-screen video to show its Skip button, then tap the button to skip. The up arrow jumps.", "Тап по диалогу — следующая реплика; удержание — постоянный пропуск реплик. Тап по полноэкранному видео показывает кнопку пропуска. Стрелка вверх — прыжок.", "Dialog antippen schaltet weiter; halten überspringt fortlaufend. Vollbildvideo antippen zeigt die Überspringen-Taste. Der Pfeil nach oben springt.", "Dotknij dialogu, aby przejść dalej; przytrzymaj, aby pomijać kolejne kwestie. Dotknij filmu, aby pokazać przycisk pominięcia. Strzałka w górę to skok."},
            {"The heart, the book, the map: the body, the journal, the map (at the exits). Hold the heart: the journal.", "Сердце, книга, карта — тело, журнал, карта (у выходов). Удержание сердца — журнал.", "Herz, Buch, Karte: Körper, Journal, Karte (an den Ausgängen). Herz halten: Journal.", "Serce, księga, mapa — ciało, dziennik, mapa (przy wyjściach). Przytrzymaj serce — dziennik."},
            {"Menus, the body, the journal, the map: a tap clicks, a double tap opens a save, a two-finger tap is the right button (holding too, but on the map), dragging moves sliders; one finger scrolls lists and the journal, two fingers scroll, pinching zooms the map.", "В меню, теле, журнале, на карте: тап — щелчок, двойной — открыть сохранение, тап двумя пальцами — правая кнопка (и удержание, кроме карты), перетаскивание — ползунки; пальцем листаются списки и журнал, двумя — прокрутка, щипок — масштаб карты.", "In Menüs, Körper, Journal und Karte: Tippen klickt, doppeltes Tippen öffnet einen Spielstand, Tippen mit zwei Fingern ist die rechte Taste (auch Halten, außer auf der Karte), Ziehen bewegt Regler; ein Finger blättert Listen und das Journal, zwei scrollen, Spreizen zoomt die Karte.", "W menu, ciele, dzienniku i na mapie: dotknięcie — klik, podwójne — otwiera zapis, dotknięcie dwoma palcami — prawy przycisk (także przytrzymanie, poza mapą), przeciąganie — suwaki; palcem przewija się listy i dziennik, dwoma — przewijanie, rozsunięcie — zoom mapy."},
            {"The body: hold Memory on the right to take colour into the Palette. From a heart, swipe right to move its colour into Memory or left to move capillary lymph into the Palette. Tap empty space to return colour; touch the lower left for progress and body bonuses.", "Тело: удержание Памяти справа набирает цвет в Палитру. На сердце свайп вправо передаёт его цвет в Память, влево — лимфу из приростков в Палитру. Тап по пустому месту возвращает цвет; касание внизу слева показывает прогресс и характеристики.", "Körper: Erinnerung rechts halten nimmt Farbe in die Palette. Am Herzen nach rechts wischen gibt Herzfarbe in die Erinnerung, nach links Kapillarlymphe in die Palette. Leere Stelle antippen gibt Farbe zurück; links unten berühren zeigt Fortschritt und Körperboni.", "Ciało: przytrzymaj Pamięć po prawej, aby pobrać kolor do Palety. Na sercu przesuń w prawo, aby przenieść jego kolor do Pamięci, lub w lewo, aby przenieść limfę z naczyń do Palety. Dotknij pustego miejsca, aby oddać kolor; lewy dół pokazuje postęp i premie."},
            {"The map: the hourglass slows time; the arrows accelerate time only while held. The navigator's arrow or a three-finger tap centres the map on the hero.", "Карта: песочные часы — медленное время; стрелки ускоряют время только пока их держат. Стрелка навигатора или тап тремя пальцами — центрирование карты на герое.", "Karte: die Sanduhr verlangsamt die Zeit; die Pfeile beschleunigen sie nur beim Halten. Der Navigationspfeil oder Tippen mit drei Fingern zentriert die Karte auf den Helden.", "Mapa: klepsydra zwalnia czas; strzałki przyspieszają go tylko podczas przytrzymania. Strzałka nawigacji lub dotknięcie trzema palcami centruje mapę na bohaterze."},
            {"The map: a finger held on a place shows it (its sister, its name) without going there; a tap goes there.", "Карта: палец, задержанный на месте, показывает его (сестру, название) без перехода; тап — идти туда.", "Karte: ein auf einem Ort gehaltener Finger zeigt ihn (seine Schwester, seinen Namen), ohne hinzugehen; Tippen geht hin.", "Mapa: palec przytrzymany na miejscu pokazuje je (siostrę, nazwę) bez przejścia; dotknięcie — idź tam."},
            {"Back (Android) is Escape; it puts the brush down first. A controller or keyboard hides the buttons; a touch brings them back.", "«Назад» Android — Esc; сначала убирает кисть. Геймпад или клавиатура прячут кнопки, касание их возвращает.", "Zurück (Android) ist Esc; zuerst legt es den Pinsel weg. Controller oder Tastatur blenden die Tasten aus; eine Berührung holt sie zurück.", "Wstecz (Android) to Esc; najpierw odkłada pędzel. Pad lub klawiatura chowają przyciski, dotknięcie je przywraca."},
            {"Hold the menu button: the buttons' layout (drag a button; pinch or the slider sizes it; this help is there too). With developer commands on, a choice of them first.", "Удержание кнопки меню — расположение кнопок (перетаскивание, размер щипком или ползунком; там же эта памятка). С включёнными командами разработчика — сначала выбор.", "Menütaste halten: die Anordnung der Tasten (ziehen; Größe per Spreizen oder Regler; dort auch diese Hilfe). Mit Entwicklerbefehlen zuerst eine Auswahl.", "Przytrzymaj przycisk menu: układ przycisków (przeciągnij; rozmiar szczypnięciem lub suwakiem; tam też ta pomoc). Z poleceniami deweloperskimi najpierw wybór."},
            {"Leave the game?", "Выйти из игры?", "Das Spiel verlassen?", "Wyjść z gry?"},
            {"Silver", "Серебро", "Silber", "Srebro"},
            {"Purple", "Пурпур", "Purpur", "Purpura"},
            {"Amber", "Янтарь", "Bernstein", "Bursztyn"},
            {"Azure", "Лазурь", "Azur", "Lazur"},
            {"Lilac", "Сирень", "Flieder", "Bez"},
            {"Emerald", "Изумруд", "Smaragd", "Szmaragd"},
            {"Gold", "Золото", "Gold", "Złoto"},
            {"Vertical field of view", "Вертикальный угол обзора", "Vertikales Sichtfeld", "Pionowe pole widzenia"},
            {"Harvestable vein glow", "Яркость жил для добычи цвета", "Leuchten abbaubarer Adern", "Blask żył z kolorem"},
            {"Mobile controls", "Мобильное управление", "Mobile Steuerung", "Sterowanie mobilne"},
            {"Developer commands (hold the menu)", "Команды разработчика (удержание меню)", "Entwicklerbefehle (Menü halten)", "Polecenia deweloperskie (przytrzymaj menu)"},
            {"Subtitle size", "Размер субтитров", "Untertitelgröße", "Rozmiar napisów"},
            {"Text size", "Размер текста", "Textgröße", "Rozmiar tekstu"},
            {"Dark background for stats and colour amounts", "Контрастная подложка характеристик и количества цвета", "Dunkler Hintergrund für Werte und Farbmengen", "Ciemne tło statystyk i ilości koloru"},
            {"Show menu button", "Показывать кнопку меню", "Menütaste anzeigen", "Pokaż przycisk menu"},
            {"Show action button", "Показывать кнопку действия", "Aktionstaste anzeigen", "Pokaż przycisk akcji"},
            {"Show hearts button", "Показывать кнопку сердец", "Herztaste anzeigen", "Pokaż przycisk serc"},
            {"Developer commands", "Команды разработчика", "Entwicklerbefehle", "Polecenia deweloperskie"},
            {"Invert vertical gyroscope look", "Инверсия вертикали гироскопа", "Gyroskop-Blick vertikal umkehren", "Odwróć pion rozglądania żyroskopem"},
            {"in hand", "в руке", "in der Hand", "w ręce"},
            {"Teleport", "Телепорт", "Teleport", "Teleportacja"},
            {"Heart", "Сердце", "Herz", "Serce"},
            {"Palette", "Палитра", "Palette", "Paleta"},
            {"Memory", "Память", "Erinnerung", "Pamięć"},
            {"tap: put it here", "тап — положить сюда", "Tippen: hierher legen", "dotknij: odłóż tutaj"},
            {"tap: put it back", "тап — вернуть", "Tippen: zurücklegen", "dotknij: oddaj"},
            {"New game", "Новая игра", "Neues Spiel", "Nowa gra"},
            {"Load game", "Загрузить игру", "Spiel laden", "Wczytaj grę"},
            {"Save game", "Сохранить игру", "Spiel speichern", "Zapisz grę"},
            {"Only on the map!", "Только на карте!", "Speichern nur auf Karte möglich!", "Tylko na mapie!"},
            {"Options", "Настройки", "Optionen", "Opcje"},
            {"Credits", "Авторы", "Credits", "Autorzy"},
            {"Back to the game", "Назад", "Zurück zum Spiel", "Powrót do gry"},
            {"Exit", "Выйти", "Spiel verlassen", "Wyjdź"},
            {"Main menu item names", "Названия пунктов главного меню", "Namen der Hauptmenüpunkte", "Nazwy pozycji menu głównego"},
            {"Reflections", "Отражения", "Spiegelungen", "Odbicia"},
            {"Loading the engine", "Загрузка движка", "Die Engine wird geladen", "Ładowanie silnika"},
            {"Checking the game's modules", "Проверка модулей игры", "Die Module des Spiels werden geprüft", "Sprawdzanie modułów gry"},
            {"Applying the script fixes", "Применение исправлений скриптов", "Skriptkorrekturen werden angewendet", "Stosowanie poprawek skryptów"},
            {"Installing the shader cache", "Установка кэша шейдеров", "Der Shader-Cache wird installiert", "Instalowanie pamięci shaderów"},
            {"Writing the settings", "Запись настроек", "Die Einstellungen werden geschrieben", "Zapisywanie ustawień"},
            {"Compiling shaders", "Компиляция шейдеров", "Shader werden kompiliert", "Kompilowanie shaderów"},
            {"The game's original file is needed: %s", "Нужен оригинальный файл игры: %s", "Die Originaldatei des Spiels wird benötigt: %s", "Potrzebny jest oryginalny plik gry: %s"},
    };

    /**
     * key must be a row of TEXTS (0..94 here). Any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    static String text(int key) {
        // The language is resolved again on every call, so a change to portLanguage shows up on
        // the next lookup.
        String lang = language();
        // "uk" and "be" are checked here too because language() can return a raw device code: a
        // Ukrainian device gives "uk" and gets column 1. A value such as "fr" gets column 0,
        // English.
        int column = "ru".equals(lang) || "uk".equals(lang) || "be".equals(lang) ? 1 : "de".equals(lang) ? 2
                : "pl".equals(lang) ? 3 : 0;
        return TEXTS[key][column];
    }

    /**
     * Each T_ value is a row index into TEXTS, meant to be passed to text().
     */
    static final int T_LOAD_ASK = 0;
    static final int T_MORE = 1;
    static final int T_SKIP_INTRO = 2;
    static final int T_HIDE_CURSOR = 3;
    static final int T_WIDE = 4;
    static final int T_RENDER_SCALE = 5;

    static final int T_UI_SCALE = 6;
    static final int T_PICKER = 7;
    static final int T_PICK_STRIP = 8;

    static final int T_PICK_FAN = 9;
    static final int T_PICK_BOTH = 10;
    static final int T_HDR = 11;
    static final int T_OFF = 12;
    static final int T_SIMPLE = 13;
    static final int T_FULL = 14;
    static final int T_ANISO = 15;
    static final int T_TEXTURES = 16;
    static final int T_LIGHTING = 17;
    static final int T_SOUND = 18;
    static final int T_HIGH = 19;
    static final int T_MEDIUM = 20;
    static final int T_LOW = 21;
    static final int T_RESTART = 22;
    static final int T_RESTART_ASK = 23;
    static final int T_GAME = 24;
    static final int T_SOUND_LOW = 25;
    static final int T_SOUND_HIGH = 26;
    static final int T_CONTROLS = 27;
    static final int T_GYRO = 28;
    static final int T_GYRO_SPEED = 29;
    static final int T_LEFT = 30;
    static final int T_SIZE = 31;
    static final int T_OPACITY = 32;
    static final int T_RUN_EDGE = 33;
    static final int T_VIBRATION = 34;
    static final int T_HEAD_BOB = 35;
    static final int T_SETTINGS = 36;
    static final int T_LOOK_ACCEL = 37;

    /**
     * Together with HELP_LINES, the help text occupies rows 39..50: twelve rows that start right
     * after the title row 38.
     */
    static final int T_HELP_TITLE = 38;
    static final int T_HELP_FIRST = 39;

    static final int HELP_LINES = 12;
    /**
     * The seven colour names run from row 52 to row 58, just before T_FOV at 59. The exit question
     * at 51 sits between the help rows and the colours.
     */
    static final int T_COLOUR_FIRST = 52;
    static final int T_EXIT_ASK = 51;

    static final float PIXELS_PER_DEGREE = 1.74322f;

    /**
     * 15f / 60f evaluates to 0.25, so 60 dp multiplied by it gives 15.
     */
    static final float SWIPE_DEGREES_PER_DP = 15f / 60f;

    static final int T_FOV = 59;

    static final int T_VEIN_BRIGHTNESS = 60;

    static final int T_TOUCH_ADAPTATIONS = 61;

    static final int T_DEBUG_COMMANDS = 62;

    static final int T_SUBTITLE_SIZE = 63;

    static final int T_TEXT_SIZE = 64;

    static final int T_TEXT_CONTRAST = 65;

    static final int T_SHOW_MENU_BUTTON = 66;

    static final int T_SHOW_ACTION_BUTTON = 67;

    static final int T_SHOW_BODY_BUTTON = 68;

    static final int T_DEBUG_LIST = 69;

    static final int T_GYRO_INVERT_V = 70;

    static final int T_IN_HAND = 71;
    static final int T_LEVELS = 72;
    static final int T_HEART = 73;
    static final int T_PALETTE = 74;
    static final int T_MEMORY = 75;
    static final int T_TAP_PUT = 76;
    static final int T_TAP_RETURN = 77;

    /**
     * The main menu names run from here to T_MENU_EXIT: eight rows, 78..85.
     */
    static final int T_MENU_FIRST = 78;

    static final int T_MENU_EXIT = 85;

    /**
     * Row 86 is the switch label "Main menu item names".
     */
    static final int T_SHOW_MENU_LABELS = 86;

    static final int T_REFLECTIONS = 87;

    /** The steps of the game's preparation, as the overlay shows them, rows 88..92. */
    static final int T_PREPARE_LIBRARY = 88;
    static final int T_PREPARE_IMAGES = 89;
    static final int T_PREPARE_SCRIPTS = 90;
    static final int T_PREPARE_SHADERS = 91;
    static final int T_PREPARE_SETTINGS = 92;

    /** A stall of the running game while its shaders compile. */
    static final int T_COMPILING = 93;

    /** The game cannot start without this original file of it (a path, %s). */
    static final int T_ORIGINAL_NEEDED = 94;
}
