/*
 * Loads the spec shipped with the app and checks the values the launcher reads from it: settings,
 * distributions, folder resolution, options and cleanup globs. Spec.get hands out one cached
 * instance. The cleanup test runs every glob of every category against sample paths, to show that
 * extra files match and game files do not.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpecTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void shippedSpecDescribesThePort() {
        Spec spec = Spec.get(context);
        // A second get returns the same object, so the spec is parsed once.
        assertSame(spec, Spec.get(context));
        // optLong falls back to 0 when the key is missing, so a missing key fails this check
        // instead of throwing.
        assertEquals(256, spec.json.optJSONObject("app").optLong("mountSidecarLimitMB", 0));
        assertEquals("org.evnerix.port.LauncherTextures", spec.textureBackend);
        assertEquals("org.evnerix.port.LauncherHooks", spec.hooks);
        assertEquals(Arrays.asList("en", "ru", "de", "pl"), spec.languages);
        assertNull(spec.distribution(null));

        // The classic base folder TheVoid, and Tension beside it.
        Spec.Distribution theVoid = spec.distribution("void");
        Spec.Distribution tension = spec.distribution("tension");
        // Distributions keep the order of the spec, and "void" is the first.
        assertSame(spec.distributions.get(0), theVoid);
        // A part's relative folder is resolved under storageRoot, while an absolute path such as
        // /x/y comes back as given.
        assertEquals(new File(spec.storageRoot(), "TheVoid"),
                spec.resolve(context, theVoid.part("game").folder));
        assertEquals(new File(spec.storageRoot(), "Tension"),
                spec.resolve(context, tension.part("game").folder));
        assertEquals(new File("/x/y"), spec.resolve(context, "/x/y"));
        assertTrue(theVoid.intro && tension.intro);
        assertNull(theVoid.part("data"));

        List<Spec.Option> options = spec.options("tension");
        assertEquals("large_address_aware", options.get(0).key);
        assertTrue(options.get(0).arm64Only);
        Spec.Option fps = options.get(1);
        assertEquals("fps_limit", fps.key);
        // Each choice needs a title at the same index, so both lists must be equally long.
        assertEquals(fps.choices.size(), fps.choiceTitles.size());
        assertEquals("", spec.buildText("commit"));
    }

    /** The cleanup names extra files only, never what GameCleanup keeps. */
    @Test
    public void cleanupCategoriesNameOnlyExtraFiles() {
        Spec spec = Spec.get(context);
        // The same names in other folders are kept: unins000.exe at the top matches but
        // bin/win32/unins000.exe does not. Likewise Manual.pdf matches and docs/manual.pdf does
        // not, and redist/vcredist_x86.exe matches while redist/settings.ini beside it does not.
        for (String extra : new String[] { "unins000.exe", "unins000.dat",
                "redist/vcredist_x86.exe", "DirectX/dxsetup.exe", "Manual.pdf" }) {
            assertTrue(extra, matched(spec, extra));
        }
        for (String kept : new String[] { "bin/win32/Game.exe", "data/info.xml", "bin/win32/unins000.exe",
                "userdata/save.sav", "userdata/overrides/settings.xml", "shadercache/a.bin",
                "data/textures/a.dds", "docs/manual.pdf", "redist/settings.ini" }) {
            assertFalse(kept, matched(spec, kept));
        }
    }

    /**
     * Returns true on the first glob of any category that matches, so one match anywhere makes a
     * path count as an extra file.
     */
    private static boolean matched(Spec spec, String path) {
        for (Spec.Category c : spec.categories) {
            for (Glob glob : c.globs) {
                if (glob.matches(path)) {
                    return true;
                }
            }
        }
        return false;
    }
}
