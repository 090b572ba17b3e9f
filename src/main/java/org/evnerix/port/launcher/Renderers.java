package org.evnerix.port.launcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The renderer modes a distribution offers, judged for this device, and the user's choice among
 * them, kept in "choices" as renderer.<distribution>. A GL mode always runs and has nothing to
 * check. A Vulkan mode needs a Vulkan driver, the turnip kind also an Adreno GPU, and it is
 * verified once the probe has run its driver ("stock.bc" or "turnip.bc" in the probe report); a
 * driver that the probe found not to read BC (DXT) textures ("111" is full support) is usable only
 * once the textures are converted.
 */
final class Renderers {
    private Renderers() {
    }

    /** A mode as judged for this device. */
    static final class Status {
        final Spec.Mode mode;
        final boolean available;
        final boolean verified;
        /** Why the mode is unavailable or unverified, "" when it is neither. */
        final String reason;

        Status(Spec.Mode mode, boolean available, boolean verified, String reason) {
            this.mode = mode;
            this.available = available;
            this.verified = verified;
            this.reason = reason;
        }
    }

    /** One Status per mode of the distribution, in its order, from the last probe's report. */
    static List<Status> evaluate(Context context, Spec spec, Spec.Distribution d, Gpu gpu, boolean converted) {
        return evaluate(context, spec, d, gpu, converted, Probe.report(context));
    }

    /** As above with a given probe report, null when there is none. */
    static List<Status> evaluate(Context context, Spec spec, Spec.Distribution d, Gpu gpu, boolean converted,
            Map<String, String> report) {
        List<Status> statuses = new ArrayList<>();
        for (String id : d.renderers) {
            Spec.Mode mode = spec.mode(id);
            if (mode == null) {
                continue;
            }
            if (!mode.vulkanKind()) {
                statuses.add(new Status(mode, true, true, ""));
                continue;
            }
            boolean turnip = "turnip".equals(mode.kind);
            String bc = report == null ? null : report.get((turnip ? "turnip" : "stock") + ".bc");
            int reason = gpu.vulkan == 0 ? 63
                    : turnip && !gpu.qualcomm() ? 64
                    : bc != null && !"111".equals(bc) && !converted ? 65
                    : 0;
            statuses.add(reason != 0 ? new Status(mode, false, false, Texts.t(context, reason))
                    : new Status(mode, true, bc != null, bc != null ? "" : Texts.t(context, 66)));
        }
        return statuses;
    }

    /**
     * The user's choice for the distribution, or null when there is none or it names a mode the
     * distribution no longer offers. The hooks take no part: the choice is the launcher's own.
     */
    static String explicitChoice(Context context, Spec spec, Spec.Distribution d, PortHooks hooks) {
        String id = State.get(context, "choices", "renderer." + d.id, null);
        return id != null && d.renderers.contains(id) && spec.mode(id) != null ? id : null;
    }

    /** The mode preferred for the distribution, before the device is judged: the choice, else the default. */
    static String chosen(Context context, Spec spec, Spec.Distribution d, PortHooks hooks) {
        String id = explicitChoice(context, spec, d, hooks);
        return id != null ? id : spec.defaultMode;
    }

    static void choose(Context context, Spec.Distribution d, PortHooks hooks, String mode) {
        State.put(context, "choices", "renderer." + d.id, mode);
    }

    /**
     * The mode that runs. The preference runs when it is available and verified, or unverified but
     * chosen by the user. Otherwise the default runs when it is available and verified, else the
     * first such mode; with none verified, the preference when available, else the first available
     * mode, else the preference as it is.
     */
    static String effective(String defaultMode, List<Status> statuses, String preference, boolean explicit) {
        Status wanted = status(statuses, preference);
        if (wanted != null && wanted.available && (wanted.verified || explicit)) {
            return preference;
        }
        Status fallback = status(statuses, defaultMode);
        if (fallback != null && fallback.available && fallback.verified) {
            return defaultMode;
        }
        for (Status s : statuses) {
            if (s.available && s.verified) {
                return s.mode.id;
            }
        }
        if (wanted != null && wanted.available) {
            return preference;
        }
        for (Status s : statuses) {
            if (s.available) {
                return s.mode.id;
            }
        }
        return preference;
    }

    /** The Status of the mode with this id, or null. */
    static Status status(List<Status> statuses, String id) {
        for (Status s : statuses) {
            if (s.mode.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    /**
     * The renderer of the distribution's last launch when it ended in a crash, "" when it ran
     * without one, and null when it did not crash: the launch record's "renderer", when the record
     * tells of a launch that ended unexpectedly (Launch: a build, neither closed nor refused, and
     * the game no longer runs).
     */
    static String failed(Context context, Spec.Distribution d) {
        Properties record = State.read(context, State.launch(d.id));
        boolean crashed = record.containsKey("build") && !record.containsKey("closed")
                && !record.containsKey("refused") && !Launch.running(context, d);
        return crashed ? record.getProperty("renderer", "") : null;
    }
}
