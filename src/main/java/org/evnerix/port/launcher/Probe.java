package org.evnerix.port.launcher;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The renderer probe: which Vulkan driver samples the game's BC (DXT) textures. ProbeService asks
 * the drivers in a process of its own, so a driver that crashes takes only that process down, and
 * a driver once loaded is gone again before the next probe. The report is the State file "probe":
 * the stamp of what was probed and, for each driver ("stock" the system's, "turnip" the Turnip
 * one), driver.bc with a digit for each of BC1, BC2 and BC3, "111" when all are read. A driver
 * that could not be asked has no key; one that ended the probe's process keeps "crashed".
 */
final class Probe {
    private static final String REPORT = "probe";

    /** Set by start in the launcher's process until the probe's process has ended. */
    private static volatile boolean running;
    /** The binding of the running probe; its callbacks after the first one change nothing. */
    private static ServiceConnection connection;

    private Probe() {}

    /** The report for the drivers there are now, or null while they have not been probed. */
    static Map<String, String> report(Context context) {
        Properties report = State.read(context, REPORT);
        if (!stamp(context).equals(report.getProperty("stamp"))) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (String key : report.stringPropertyNames()) {
            map.put(key, report.getProperty(key));
        }
        return map;
    }

    static boolean running(Context context) {
        return running;
    }

    /**
     * Probes the drivers that the spec's Vulkan renderers use, unless a probe runs or the report
     * already covers them; a new system, app build or Turnip driver makes it probe again.
     */
    static void start(Context context, Spec spec) {
        ArrayList<String> drivers = drivers(spec);
        if (running || drivers.isEmpty() || report(context) != null) {
            return;
        }
        Context app = context.getApplicationContext();
        File turnip = TurnipDriver.chosen(context);
        Intent intent = new Intent(app, ProbeService.class)
                .putExtra("stamp", stamp(context))
                .putStringArrayListExtra("drivers", drivers)
                .putExtra("turnip", turnip != null ? turnip.getPath() : null);
        // The probe's process ends when it is done, or when a driver crashes it: either way the
        // connection drops.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (binder == null) {
                    end(app, this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                end(app, this);
            }

            @Override
            public void onBindingDied(ComponentName name) {
                end(app, this);
            }

            @Override
            public void onNullBinding(ComponentName name) {
                end(app, this);
            }
        };
        running = true;
        if (!app.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            end(app, connection);
        }
    }

    /** The spec's mode that runs on the Turnip driver, or null. */
    static Spec.Mode turnipMode(Spec spec) {
        for (Spec.Mode mode : spec.modes) {
            if ("turnip".equals(mode.kind)) {
                return mode;
            }
        }
        return null;
    }

    /** Unbinding as soon as the process ends keeps the system from starting the service again. */
    private static void end(Context app, ServiceConnection ended) {
        if (connection != ended) {
            return;
        }
        connection = null;
        running = false;
        try {
            app.unbindService(ended);
        } catch (IllegalArgumentException alreadyUnbound) {
            // Nothing to undo.
        }
    }

    /** "stock" for a Vulkan renderer of any distribution, "turnip" for one on the Turnip driver. */
    private static ArrayList<String> drivers(Spec spec) {
        ArrayList<String> drivers = new ArrayList<>();
        for (Spec.Distribution d : spec.distributions) {
            for (String id : d.renderers) {
                Spec.Mode mode = spec.mode(id);
                if (mode != null && mode.vulkanKind()) {
                    String driver = "turnip".equals(mode.kind) ? "turnip" : "stock";
                    if (!drivers.contains(driver)) {
                        drivers.add(driver);
                    }
                }
            }
        }
        return drivers;
    }

    /** What the answers depend on: the system, the app build and its drivers, the installed one. */
    private static String stamp(Context context) {
        File turnip = TurnipDriver.chosen(context);
        return Build.FINGERPRINT + " " + Launch.build(context) + " " + (turnip == null ? ""
                : turnip.getPath() + " " + turnip.length() + " " + turnip.lastModified());
    }

    /** Asks each driver in turn and writes the report; runs in the probe's process. */
    static void probe(Context context, String stamp, List<String> drivers, String turnip) {
        State.update(context, REPORT, report -> {
            report.clear();
            report.setProperty("stamp", stamp);
        });
        for (String driver : drivers) {
            // Marked first, so a driver that ends this process leaves the mark.
            State.put(context, REPORT, driver + ".bc", "crashed");
            String bc;
            try {
                System.loadLibrary("vkprobe");
                bc = nativeBc(driver, "turnip".equals(driver) ? turnip : null);
            } catch (LinkageError e) {
                Log.w("Launcher", "probe: " + e);
                bc = null;
            }
            State.put(context, REPORT, driver + ".bc", bc);
        }
    }

    /**
     * Which of BC1, BC2 and BC3 the driver samples, as three digits, or null when it cannot be
     * loaded or finds no device. library is the installed driver, null for the driver's default.
     */
    private static native String nativeBc(String driver, String library);

    /** Runs one probe per bind, then ends its process (":probe" in the manifest). */
    public static final class ProbeService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            String stamp = intent.getStringExtra("stamp");
            List<String> drivers = intent.getStringArrayListExtra("drivers");
            String turnip = intent.getStringExtra("turnip");
            new Thread(() -> {
                try {
                    probe(this, stamp, drivers, turnip);
                } finally {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, "probe").start();
            return new Binder();
        }
    }
}
