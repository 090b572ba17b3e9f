package org.evnerix.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Installs a distribution's first part from a GOG offline installer, which Inno reads. The
 * installer is read as a file, so the -1.bin slices beside it are found.
 */
final class Gog {
    private Gog() {
    }

    /** An inspected installer: the file, the size it installs and the distributions it holds. */
    static final class Info {
        final File setup;
        final long bytes;
        final Inno installer;
        /** Ids of the distributions whose first part the installer holds. */
        final List<String> distributions;

        private Info(File setup, Inno installer, List<String> distributions) {
            this.setup = setup;
            this.bytes = installer.bytes;
            this.installer = installer;
            this.distributions = distributions;
        }
    }

    /**
     * The installer's files that the first parts need are extracted to a probe folder in the
     * cache. A distribution matches when its part finds all it needs there and the hooks miss
     * nothing; that is how the hooks tell The Void from Tension, by the data/info.xml they read.
     */
    static Info inspect(Context context, File setup) throws IOException {
        Inno installer = Inno.read(setup);
        Spec spec = Spec.get(context);
        PortHooks hooks = PortHooks.of(context);
        Set<String> needed = new HashSet<>();
        for (Spec.Distribution d : spec.distributions) {
            for (String path : d.parts.get(0).needed) {
                needed.add(path.toLowerCase(Locale.ROOT));
            }
        }
        List<Inno.Entry> wanted = new ArrayList<>();
        for (Inno.Entry entry : installer.files) {
            if (needed.contains(entry.path.toLowerCase(Locale.ROOT))) {
                wanted.add(entry);
            }
        }
        File probe = new File(context.getCacheDir(), "gog");
        Install.delete(probe);
        List<String> found = new ArrayList<>();
        try {
            installer.extract(wanted, probe, bytes -> { });
            for (Spec.Distribution d : spec.distributions) {
                Spec.Part part = d.parts.get(0);
                if (Install.missing(part, probe).isEmpty()
                        && hooks.missing(context, d.id, part.id, probe).isEmpty()) {
                    found.add(d.id);
                }
            }
        } finally {
            Install.delete(probe);
        }
        return new Info(setup, installer, found);
    }

    /** The spec's distributions that the installer holds, in the spec's order. */
    static List<Spec.Distribution> distributions(Info info, Spec spec) {
        List<Spec.Distribution> found = new ArrayList<>();
        for (Spec.Distribution d : spec.distributions) {
            if (info.distributions.contains(d.id)) {
                found.add(d);
            }
        }
        return found;
    }

    /**
     * Extracts every file of the installer into target, over what is there, and has the hooks
     * verify the result. LauncherActivity.finished records no folder for this job, so a movable
     * part's folder is recorded here; a fixed part's folder is its configured one anyway.
     */
    static class Job extends Work.Job implements Inno.Progress {
        private final Context context;
        private final Info info;
        private final Spec.Distribution distribution;
        private final File target;

        Job(Context context, Info info, Spec.Distribution distribution, File target) {
            super(Texts.t(context, 175), target);
            this.context = context.getApplicationContext();
            this.info = info;
            this.distribution = distribution;
            this.target = target;
            total = info.bytes;
            itemsTotal = info.installer.files.size();
        }

        @Override
        void work() throws Exception {
            info.installer.extract(info.installer.files, target, this);
            Spec.Part part = distribution.parts.get(0);
            PortHooks.of(context).verifyInstallation(context, distribution.id, part.id, target);
            if (!part.fixed) {
                Install.choose(context, distribution, part, target);
            }
        }

        @Override
        public void started(Inno.Entry entry) throws IOException {
            check();
            // Setting file makes the entry appear in the progress line drawn by the watcher.
            file = entry.path;
            itemsDone++;
        }

        @Override
        public void wrote(int bytes) throws IOException {
            check();
            done += bytes;
        }
    }
}
