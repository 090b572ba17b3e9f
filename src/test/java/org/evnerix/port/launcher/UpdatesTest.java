/*
 * Checks the update check against a release server run as a separate Java process that serves
 * folders made in a temporary directory. Each release folder holds an APK, an update.json with its
 * versionCode and signer, and notes.md. Updates.check fetches them, and available gives a release
 * only when it is newer than the app and not skipped. due tells whether a check should run, and
 * sameSigner compares the release's signer with the app's certificate.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/** Updates against the release server stand-in stubs/ReleaseServer.java, started on localhost. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private Process server;

    @Before
    public void startServer() throws IOException {
        // Runs the server's single source file with the java launcher of the JVM running the
        // tests, so no separate build step is needed. The server's errors go to the tests' own
        // stderr.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/ReleaseServer.java", folder.getRoot().getPath(), "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The first line the server prints carries its address. readLine blocks until then, and a
        // server that exits first leaves null, so the next line throws.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(),
                StandardCharsets.UTF_8)).readLine();
        // Everything from "http" on is taken as the base URL and handed to Updates through the
        // updates.server property.
        System.setProperty("updates.server", line.substring(line.indexOf("http")));
    }

    @After
    public void stopServer() {
        // Clearing the property and destroying the process keep one test's server from serving the
        // next test.
        System.clearProperty("updates.server");
        server.destroy();
    }

    /** A release folder as the stand-in serves it: an APK, update.json and notes. */
    private void release(String tag, long code, String signer) throws IOException {
        File release = folder.newFolder(tag);
        // The APK is 1234 zero bytes, so the size found for a release can be checked exactly.
        Files.write(new File(release, "TheVoid-" + tag + ".apk").toPath(), new byte[1234]);
        Files.write(new File(release, "update.json").toPath(), ("{\"versionCode\": " + code
                + ", \"signer\": \"" + signer + "\"}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(release, "notes.md").toPath(), ("## " + tag + "\n**Fixed**").getBytes(StandardCharsets.UTF_8));
    }

    /** The app (versionCode 1) sees a newer release, keeps it across calls, and skips it. */
    @Test
    public void findsANewerReleaseAndSkipsIt() throws Exception {
        // With no check made yet, a check is due.
        assertTrue(Updates.due(context));
        release("1.0", 1, "");
        // A release with the app's own versionCode 1 is returned by check but not offered as
        // available, and the check just made means none is due.
        assertEquals(1, Updates.check(context).versionCode);
        assertNull(Updates.available(context));
        assertFalse(Updates.due(context));

        release("1.10", 3, "");
        // 1.10 is newer than 1.9 by versionCode, 3 against 2, even though it sorts before 1.9 as
        // text.
        release("1.9", 2, "");
        Updates.check(context);
        Updates.Info found = Updates.available(context);
        assertEquals("1.10", found.versionName);
        assertEquals(3, found.versionCode);
        assertEquals(1234, found.size);
        assertTrue(found.apkUrl.endsWith("/download/1.10/TheVoid-1.10.apk"));
        assertEquals("## 1.10\n**Fixed**", found.notes);
        assertTrue(found.page.endsWith("/releases/tag/1.10"));
        assertTrue(Updates.sameSigner(context, found));

        // Skipping stores that versionCode, so the same release is no longer offered.
        Updates.skip(context, found.versionCode);
        assertNull(Updates.available(context));

        State.put(context, "choices", "updates.auto", "0");
        State.put(context, "updates", "checked", "0");
        // With automatic checks off, no check is due, even after the record of the last check is
        // reset.
        assertFalse(Updates.due(context));
    }

    @Test
    public void warnsOnAnotherSigner() throws Exception {
        byte[] certificate = { 1, 2, 3, 4 };
        // Robolectric lets the test give the package a signing certificate, here four bytes long.
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] { new Signature(certificate) });
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signingInfo = signing;
        StringBuilder mine = new StringBuilder();
        // Builds the app's fingerprint in the format that update.json uses here: the SHA-256 of
        // the certificate as uppercase hex pairs, each followed by a colon.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate)) {
            mine.append(String.format("%02X:", b));
        }

        release("2.0", 2, mine.toString());
        Updates.check(context);
        assertTrue(Updates.sameSigner(context, Updates.available(context)));

        // A signer that differs from the app's makes sameSigner false.
        release("2.1", 3, "00ff");
        Updates.check(context);
        assertFalse(Updates.sameSigner(context, Updates.available(context)));
    }

    /** A release without update.json gives no version to compare: the check fails and says why. */
    @Test
    public void aReleaseWithoutItsVersionFails() throws Exception {
        folder.newFolder("3.0");
        try {
            Updates.check(context);
        } catch (IOException e) {
            // The release folder 3.0 has no update.json, so check throws with that folder named,
            // and nothing becomes available.
            assertEquals("release 3.0 has no update.json", e.getMessage());
            assertNull(Updates.available(context));
            return;
        }
        // Reached only when check does not throw.
        throw new AssertionError("no failure");
    }
}
