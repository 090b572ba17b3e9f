/*
 * Checks that the driver probe report is cached and rebuilt only when its stamp goes stale.
 * Probe.start launches the probe service with a stamp and the drivers to try, and Probe.probe
 * writes the report for that stamp. Probe.report returns the report only while its stamp still
 * matches the device, so changing Build.FINGERPRINT makes the report vanish and start run again.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theReportIsKeptUntilWhatItDependsOnChanges() throws Exception {
        Spec spec = new Spec(new JSONObject("{\"app\": {}, \"distributions\": [{\"id\": \"void\","
                + " \"renderers\": [\"gl\", \"vk\", \"tu\"]}], \"modes\": [{\"id\": \"gl\", \"kind\": \"gl\"},"
                + " {\"id\": \"vk\", \"kind\": \"vulkan\"}, {\"id\": \"tu\", \"kind\": \"turnip\"}]}"));
        // Of the three modes, turnipMode returns the one of kind "turnip", whatever its id.
        assertEquals("tu", Probe.turnipMode(spec).id);

        Probe.start(app, spec);
        assertTrue(Probe.running(app));
        Intent bound = shadowOf(app).getNextStartedService();
        // Both the stock driver and turnip are sent for probing, in that order.
        assertEquals(Arrays.asList("stock", "turnip"), bound.getStringArrayListExtra("drivers"));
        // Robolectric connects without a binder, so there is no probe process to wait for.
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper delivers the connection; with nothing written, the probe counts
        // as done and there is still no report.
        assertFalse(Probe.running(app));
        assertNull(Probe.report(app));

        // What ProbeService does in its own process; the stand-in's GPU reads no BC format.
        String stamp = bound.getStringExtra("stamp");
        Probe.probe(app, stamp, bound.getStringArrayListExtra("drivers"), null);
        // The report holds the stamp and one ".bc" entry per driver name.
        assertEquals(Map.of("stamp", stamp, "stock.bc", "000", "turnip.bc", "000"), Probe.report(app));
        Probe.start(app, spec);
        // A report whose stamp still matches keeps start from launching the probe again.
        assertFalse(Probe.running(app));

        // Build.FINGERPRINT is static final, so it is set through reflection, and the stamp is
        // expected to change with it.
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "updated");
        assertNull(Probe.report(app));
        Probe.start(app, spec);
        assertTrue(Probe.running(app));
    }
}
