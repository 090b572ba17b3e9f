package org.evnerix.port;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowProcess;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The system's part of bound services, which Robolectric's bindService leaves out (it answers
 * without creating the service). A service the app binds is created at its first binding, its
 * onBind called once for each intent and the connection handed the binder; when the last
 * connection unbinds, onUnbind and onDestroy. A service that the manifest runs in a process of its
 * own runs there alone: its callbacks and the threads they start are in that process, and when
 * the process ends (System.exit, or killProcess of its own pid) only the service ends, and its
 * connections are told it disconnected.
 */
final class Services {
    /** The manifest's process that the running code is in, null for the app's own; threads inherit it. */
    private static final InheritableThreadLocal<String> PROCESS = new InheritableThreadLocal<>();
    private static final Map<ComponentName, Bound> BOUND = new HashMap<>();

    private Services() {}

    /** A running service: its process, the binder of each intent, and the connections to it. */
    private static final class Bound {
        String process;
        ServiceController<? extends Service> controller;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final Set<ServiceConnection> connections = new LinkedHashSet<>();
    }

    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Binding extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            String process;
            try {
                process = RuntimeEnvironment.getApplication().getPackageManager()
                        .getServiceInfo(intent.getComponent(), 0).processName;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            Intent bind = new Intent(intent);
            new Handler(Looper.getMainLooper()).post(() -> connect(bind, connection, process));
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            for (Map.Entry<ComponentName, Bound> entry : BOUND.entrySet()) {
                Bound service = entry.getValue();
                if (!service.connections.remove(connection)) continue;
                if (service.connections.isEmpty()) {
                    new Handler(Looper.getMainLooper()).post(() -> in(service, () -> {
                        for (Intent.FilterComparison intent : service.binders.keySet()) {
                            service.controller.get().onUnbind(intent.getIntent());
                        }
                        service.controller.destroy();
                        BOUND.remove(entry.getKey());
                    }));
                }
                return;
            }
            throw new IllegalArgumentException("Service not registered: " + connection);
        }
    }

    /** An own process's killProcess of its own pid ends that process; others are only recorded. */
    @Implements(android.os.Process.class)
    public static class Processes extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            String process = PROCESS.get();
            if (process != null && pid == android.os.Process.myPid()) {
                new Handler(Looper.getMainLooper()).post(() -> ended(process));
            } else {
                ShadowProcess.killProcess(pid);
            }
        }
    }

    private static void connect(Intent intent, ServiceConnection connection, String process) {
        ComponentName name = intent.getComponent();
        Bound service = BOUND.get(name);
        if (service == null) {
            Bound created = new Bound();
            created.process = process.equals(RuntimeEnvironment.getApplication().getPackageName())
                    ? null : process;
            Class<? extends Service> type;
            try {
                type = Class.forName(name.getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            in(created, () -> created.controller = Robolectric.buildService(type, intent).create());
            if (created.controller == null) return;
            BOUND.put(name, service = created);
        }
        Bound bound = service;
        Intent.FilterComparison key = new Intent.FilterComparison(intent);
        if (!bound.binders.containsKey(key)) {
            in(bound, () -> bound.binders.put(key, bound.controller.get().onBind(intent)));
        }
        if (BOUND.get(name) != bound) return;
        bound.connections.add(connection);
        IBinder binder = bound.binders.get(key);
        if (binder != null) connection.onServiceConnected(name, binder);
        else connection.onNullBinding(name);
    }

    /** Runs the service's code in its process; the process's exit there ends it. */
    private static void in(Bound service, Runnable call) {
        PROCESS.set(service.process);
        try {
            call.run();
        } catch (Start.ProcessExit exit) {
            ended(service.process);
        } finally {
            PROCESS.set(null);
        }
    }

    /** The process's services end with it, and their connections are told. */
    private static void ended(String process) {
        for (ComponentName name : BOUND.keySet().toArray(new ComponentName[0])) {
            Bound service = BOUND.get(name);
            if (process == null || !process.equals(service.process)) continue;
            BOUND.remove(name);
            System.out.println("exit: " + name.getClassName() + " ended its process");
            for (ServiceConnection connection : service.connections) {
                connection.onServiceDisconnected(name);
            }
        }
    }
}
