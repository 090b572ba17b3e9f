package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shipped spec's modes gles (GL, the default), vulkan and turnip, judged for made-up devices. */
@RunWith(RobolectricTestRunner.class)
public class RenderersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Spec spec = Spec.get(context);
    private final Spec.Distribution theVoid = spec.distribution("void");

    private static Gpu gpu(String vendor, int vulkan) {
        Gpu gpu = new Gpu();
        gpu.vendor = vendor;
        gpu.vulkan = vulkan;
        return gpu;
    }

    private List<Renderers.Status> evaluate(Gpu gpu, boolean converted, Map<String, String> report) {
        return Renderers.evaluate(context, spec, theVoid, gpu, converted, report);
    }

    private static String judged(List<Renderers.Status> statuses) {
        StringBuilder s = new StringBuilder();
        for (Renderers.Status status : statuses) {
            s.append(status.mode.id).append(status.available ? status.verified ? "+" : "?" : "-").append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void evaluateJudgesEachModeByDriverProbeAndTextures() {
        int vulkan13 = (1 << 22) | (3 << 12);
        // GL always runs; Turnip needs an Adreno; an unprobed Vulkan driver is unverified.
        List<Renderers.Status> other = evaluate(gpu("ARM", vulkan13), false, null);
        assertEquals("gles+ vulkan? turnip-", judged(other));
        assertEquals(Texts.t(context, 64), Renderers.status(other, "turnip").reason);
        assertEquals(Texts.t(context, 66), Renderers.status(other, "vulkan").reason);
        assertEquals("gles+ vulkan- turnip-", judged(evaluate(gpu("Qualcomm", 0), false, null)));

        // A driver without BC support runs only on converted textures.
        Map<String, String> report = Map.of("stock.bc", "000", "turnip.bc", "111");
        assertEquals("gles+ vulkan- turnip+", judged(evaluate(gpu("Qualcomm", vulkan13), false, report)));
        assertEquals("gles+ vulkan+ turnip+", judged(evaluate(gpu("Qualcomm", vulkan13), true, report)));
    }

    @Test
    public void effectiveKeepsAUsableChoiceAndFallsBackOtherwise() {
        int vulkan13 = (1 << 22) | (3 << 12);
        List<Renderers.Status> statuses = evaluate(gpu("Qualcomm", vulkan13), false,
                Collections.singletonMap("turnip.bc", "111"));
        // An unverified choice of the user's is kept, an unavailable one falls back to the default.
        assertEquals("vulkan", Renderers.effective("gles", statuses, "vulkan", true));
        assertEquals("turnip", Renderers.effective("gles", statuses, "turnip", true));
        List<Renderers.Status> noVulkan = evaluate(gpu("Qualcomm", 0), false, null);
        assertEquals("gles", Renderers.effective("gles", noVulkan, "turnip", true));
        // An unverified default that the user did not choose gives way to the first verified mode.
        assertEquals("turnip", Renderers.effective("vulkan", statuses.subList(1, 3), "vulkan", false));
        assertEquals("gles", Renderers.effective("vulkan", statuses, "vulkan", false));
        // With nothing verified the preference stays when it can run at all.
        assertEquals("vulkan", Renderers.effective("vulkan", statuses.subList(1, 2), "vulkan", false));
    }

    @Test
    public void theChoiceIsKeptPerDistributionAndACrashNamesItsRenderer() {
        Spec.Distribution tension = spec.distribution("tension");
        assertNull(Renderers.explicitChoice(context, spec, theVoid, null));
        Renderers.choose(context, theVoid, null, "vulkan");
        assertEquals("vulkan", Renderers.explicitChoice(context, spec, theVoid, null));
        assertEquals("vulkan", Renderers.chosen(context, spec, theVoid, null));
        assertEquals("gles", Renderers.chosen(context, spec, tension, null));
        // A choice the distribution no longer offers counts as none.
        Renderers.choose(context, tension, null, "software");
        assertNull(Renderers.explicitChoice(context, spec, tension, null));

        assertNull(Renderers.failed(context, theVoid));
        State.update(context, State.launch("void"), p -> {
            p.setProperty("build", "1.0");
            p.setProperty("renderer", "vulkan");
        });
        // A launch that neither closed nor was refused, of a game that no longer runs, crashed.
        assertEquals("vulkan", Renderers.failed(context, theVoid));
        assertNull(Renderers.failed(context, tension));
        Launch.exited(context, "void", null);
        assertNull(Renderers.failed(context, theVoid));
    }
}
