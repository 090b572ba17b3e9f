/*
 * Tests Glob.matches: a single star or question marks stay within one name and never cross a
 * slash, case is ignored, plus and parentheses match only themselves, and a double star spans any
 * number of folders, none included.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GlobTest {
    @Test
    public void starStaysInOneNameAndCaseIsIgnored() {
        Glob pdf = new Glob("*.pdf");
        assertTrue(pdf.matches("Manual.PDF"));
        assertFalse(pdf.matches("docs/manual.pdf"));
        assertFalse(new Glob("unins???.exe").matches("unins0/0.exe"));
        assertTrue(new Glob("a+b(1).txt").matches("A+B(1).txt"));
        assertFalse(new Glob("a+b(1).txt").matches("aab1.txt"));
    }

    @Test
    public void doubleStarSpansFolders() {
        Glob anywhere = new Glob("**/*.dmp");
        assertTrue(anywhere.matches("crash.dmp"));
        assertTrue(anywhere.matches("bin/win32/crash.dmp"));
        Glob below = new Glob("redist/**/*.exe");
        assertTrue(below.matches("redist/vcredist_x86.exe"));
        assertTrue(below.matches("Redist/vc/2010/vcredist_x86.exe"));
        assertFalse(below.matches("bin/redist/vcredist_x86.exe"));
        assertTrue(new Glob("redist/**").matches("redist/a/b"));
        // The folder before the double star must be a whole name, so redistx does not count as
        // redist.
        assertFalse(new Glob("redist/**").matches("redistx/a"));
    }
}
