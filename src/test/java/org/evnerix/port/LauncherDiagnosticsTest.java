/*
 * Opens the classic launcher, taps its copy button by its label, and polls the clipboard until the
 * report lands there. The report must start with the package line and contain the renderer line.
 */
package org.evnerix.port;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The classic launcher copies its diagnostic report through the launcher package's Diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class LauncherDiagnosticsTest {
    @Test
    public void copyButtonPutsTheReportOnTheClipboard() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        TextView copy = find(launcher.getWindow().getDecorView(), "Copy diagnostic report");
        assertNotNull(copy);
        copy.performClick();
        // The report is built on its own thread and copied once it is posted back.
        ClipboardManager clipboard = launcher.getSystemService(ClipboardManager.class);
        // Up to 100 rounds of 50 ms, about 5 seconds, each draining the main looper so the posted
        // copy can run.
        for (int i = 0; i < 100 && !clipboard.hasPrimaryClip(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String report = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The report doubles as the assertion message, so a failure shows it in full.
        assertTrue(report, report.startsWith("Package: org.evnerix.port\n"));
        assertTrue(report, report.contains("\nRenderer: OpenGL ES\n"));
    }

    /**
     * Searches depth-first for the first TextView whose text equals the string, or null.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
