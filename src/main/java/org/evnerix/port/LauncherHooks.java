/*
 * Gives the launcher this port's edition checks, launch extra and settings migration. A game
 * folder's edition comes from its info file: "tension" if it contains EngTitle="Tension", "void"
 * otherwise, and "" if the file cannot be read, so an unreadable folder matches no edition.
 * migrate turns the old launcher and touch preferences into a choice map for Launch.adopt.
 */
package org.evnerix.port;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evnerix.port.launcher.Launch;
import org.evnerix.port.launcher.PortHooks;

public final class LauncherHooks implements PortHooks {
    private static String edition(File dir) {
        try {
            String info = new String(
                    Files.readAllBytes(ScriptOverrides.file(dir, Unpacker.INFO).toPath()),
                    StandardCharsets.UTF_8);
            return info.contains("EngTitle=\"Tension\"") ? "tension" : "void";
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public List<String> missing(Context context, String edition, String title, File game) {
        return edition.equals(edition(game))
                ? Collections.emptyList()
                : Collections.singletonList("data/info.xml (" + edition + ")");
    }

    @Override
    public void verifyInstallation(
            Context context, String edition, String title, File game) throws IOException {
        // Runs the same test as missing but throws that entry as the message.
        if (!edition.equals(edition(game))) throw new IOException("data/info.xml (" + edition + ")");
    }

    @Override
    public void prepare(Context context, String edition, Intent intent) {
        intent.putExtra(Launcher.EXTRA_GAME, Launch.folder(context, edition, "game").getAbsolutePath());
    }

    @Override
    public void migrate(Context context) {
        SharedPreferences launcher = context.getSharedPreferences(Launcher.PREFS, Context.MODE_PRIVATE);
        SharedPreferences touch = context.getSharedPreferences("touch", Context.MODE_PRIVATE);
        // Absent boolean prefs become null so legacyChoices leaves those options out rather than
        // writing false.
        Launch.adopt(
                context,
                legacyChoices(
                        Launcher.baseDir(),
                        launcher.getString("game", ""),
                        launcher.contains("large_address_aware")
                                ? launcher.getBoolean("large_address_aware", false)
                                : null,
                        touch.getInt("fpsLimit", 0),
                        touch.contains("skipIntro")
                                ? touch.getBoolean("skipIntro", false)
                                : null));
    }

    /**
     * The legacy base folder is taken first with put, and folders from Launcher.copies and the
     * sibling "Tension" only fill editions still empty. The last-used path then overrides and
     * becomes "last": with a void base and last pointing at a tension copy, both part.tension.game
     * and last point to that copy.
     */
    static Map<String, String> legacyChoices(
            File legacy, String last, Boolean large, int fpsLimit, Boolean skipIntro) {
        Map<String, String> choices = new HashMap<>();
        if (Unpacker.isVoid(legacy)) {
            choices.put("part." + edition(legacy) + ".game", legacy.getAbsolutePath());
        }
        for (File copy : Launcher.copies(legacy)) {
            choices.putIfAbsent("part." + edition(copy) + ".game", copy.getAbsolutePath());
        }
        File tension = new File(legacy.getParentFile(), "Tension");
        if (Unpacker.isVoid(tension)) {
            // The sibling is filed as tension without checking its info file's edition.
            choices.putIfAbsent("part.tension.game", tension.getAbsolutePath());
        }
        if (!last.isEmpty() && Unpacker.isVoid(new File(last))) {
            String edition = edition(new File(last));
            choices.put("part." + edition + ".game", last);
            choices.put("last", edition);
        }
        if (large != null) {
            choices.put("option.large_address_aware", large ? "1" : "0");
        }
        choices.put("option.fps_limit", Integer.toString(fpsLimit));
        // A non-empty PortSkipIntro from the folder's settings override wins; if empty, the old
        // global skipIntro flag is used, and any value but "0" or "1" leaves the intro choice
        // unset.
        for (String edition : new String[] {"void", "tension"}) {
            String dir = choices.get("part." + edition + ".game");
            String value = dir == null
                    ? ""
                    : Profile.prop(
                            GameActivity.Release.read(
                                    new File(dir, "userdata/overrides/settings.xml")),
                            "PortSkipIntro");
            if (value.isEmpty() && skipIntro != null) value = skipIntro ? "1" : "0";
            if (value.equals("0") || value.equals("1")) {
                choices.put("intro." + edition, value);
            }
        }
        return choices;
    }
}
