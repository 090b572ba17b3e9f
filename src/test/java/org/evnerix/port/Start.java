package org.evnerix.port;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: Android's own start of an activity, with Robolectric as the host. It starts the
 * manifest's MAIN activity, or -Dactivity with -Dextras (key=value,...), runs its main looper,
 * taps the views named by -Dtap (texts, ";" between them), follows each activity it starts and
 * returns with its result when it finishes, creates the services the app starts, then saves a PNG
 * of the screen (-Dpng) and prints the texts and notifications on it. Shared storage is the
 * folder -Dsdcard, the app's private files the folder -Ddata (kept between starts; none by default);
 * the system's file pickers answer with the paths -Dpick (";" between them), in turn. An activity
 * that ends its own process (one the manifest runs in a process of its own) ends only itself, and
 * the start follows the activity it started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi", shadows = { Documents.Linux.class, Start.Adreno.class })
public class Start {
    /** The GPU's GLES answers: an Adreno that reads ETC2 and ASTC textures but not DXT. */
    @Implements(GLES20.class)
    public static class Adreno {
        @Implementation
        protected static String glGetString(int name) {
            return name == GLES20.GL_EXTENSIONS ? "GL_KHR_texture_compression_astc_ldr"
                    : name == GLES20.GL_VENDOR ? "Qualcomm" : "Adreno (TM) 640";
        }
    }

    private static ActivityController<? extends Activity> front;
    private static ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device as installed: the shared storage at -Dsdcard, the native libraries where the
        // package manager puts them.
        File sdcard = new File(System.getProperty("sdcard", "target/sdcard")).getAbsoluteFile();
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
        ShadowEnvironment.addExternalDir(sdcard.getPath());
        app.getApplicationInfo().nativeLibraryDir = new File(
                System.getProperty("java.library.path").split(File.pathSeparator)[0]).getAbsolutePath();
        // Its GPU, which Robolectric has not: an Adreno with Vulkan 1.1 (and the GLES answers of
        // Adreno below), as the launcher's probes would find it.
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        vulkan.version = 0x401000;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(vulkan);
        // A permission of the platform that the launcher asks for, which Robolectric does not list.
        PermissionInfo notifications = new PermissionInfo();
        notifications.name = Manifest.permission.POST_NOTIFICATIONS;
        shadowOf(app.getPackageManager()).addPermissionInfo(notifications);
        if (!Boolean.parseBoolean(System.getProperty("grant", "true"))) {
            shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                    "android:manage_external_storage", app.getApplicationInfo().uid,
                    app.getPackageName(), AppOpsManager.MODE_ERRORED);
        } else {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.POST_NOTIFICATIONS);
        }
        // The app's private storage, kept from one start to the next when -Ddata names a folder.
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) {
            File kept = new File(data).getAbsoluteFile();
            kept.mkdirs();
            java.nio.file.Path files = app.getFilesDir().toPath();
            Files.delete(files);
            Files.createSymbolicLink(files, kept.toPath());
        }
        String name = System.getProperty("activity", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (name.isEmpty()) {
            // The first MAIN/LAUNCHER activity in the manifest's order, as a home screen lists it.
            List<String> main = new ArrayList<>();
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(intent, 0)) {
                main.add(info.activityInfo.name);
            }
            for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                if (name.isEmpty() && main.contains(info.name)) name = info.name;
            }
        }
        intent.setClassName(app, name);
        for (String extra : System.getProperty("extras", "").split(",")) {
            int split = extra.indexOf('=');
            // "true" and "false" are flags, as RestartActivity's "launcher".
            String value = extra.substring(split + 1);
            if (split > 0 && (value.equals("true") || value.equals("false"))) {
                intent.putExtra(extra.substring(0, split), Boolean.parseBoolean(value));
            } else if (split > 0) intent.putExtra(extra.substring(0, split), value);
        }
        Thread test = Thread.currentThread();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) {}

            @Override public void checkPermission(Permission permission, Object context) {}

            @Override public void checkExit(int status) {
                if (Thread.currentThread() == test) throw new ProcessExit();
            }
        });
        Documents.install();
        try {
            follow(app, intent);
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** An activity's process ending, which under the start ends only that activity. */
    private static final class ProcessExit extends SecurityException {}

    /** Starts the activity, taps, follows what it starts, then shows the screen. */
    private static void follow(Application app, Intent intent) throws Exception {
        List<String> picks = new ArrayList<>(Arrays.asList(System.getProperty("pick", "").split(";")));
        picks.remove("");
        front = start(intent);
        Activity activity = front.get();
        // The activities behind the one in front, each with the request that started the next.
        List<ActivityController<? extends Activity>> behind = new ArrayList<>();
        List<ShadowActivity.IntentForResult> asked = new ArrayList<>();
        for (String text : System.getProperty("tap", "").split(";")) {
            if (text.isEmpty()) continue;
            View view = find(root(activity), text);
            System.out.println("tap: " + text + (view == null ? " (not on the screen)" : ""));
            if (view != null) tap(view);
            run();
            // recreate() puts a new activity in the old one's place.
            activity = front.get();
            // A finished activity hands its result to the one that asked for it, which comes back.
            while (activity.isFinishing() && !behind.isEmpty()) {
                ShadowActivity.IntentForResult request = asked.remove(asked.size() - 1);
                front.pause().stop().destroy();
                front = behind.remove(behind.size() - 1);
                if (request.requestCode >= 0) {
                    shadowOf(front.get()).receiveResult(request.intent,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                activity = front.restart().resume().get();
                run();
            }
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                behind.add(front.pause().stop());
                asked.add(next);
                front = start(next.intent);
                activity = front.get();
            } else if (next != null && Documents.asks(next.intent) && !picks.isEmpty()) {
                System.out.println("pick: " + picks.get(0));
                shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK,
                        Documents.answer(next.intent, new File(picks.remove(0))));
                run();
            }
        }
        View root = root(activity);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("activity: " + activity.getClass().getName());
        print(root);
        for (StatusBarNotification shown
                : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            System.out.println("notification: " + shown.getNotification().extras.getCharSequence(
                    Notification.EXTRA_TITLE) + " · " + shown.getNotification().extras.getCharSequence(
                    Notification.EXTRA_TEXT));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // What the app handed to other apps (a browser, the system's settings).
        for (Intent out; (out = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (out.getComponent() == null) System.out.println("started: " + out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // In the game, frames come as the looper's clock moves on, so a view that draws every frame
        // (the game's controls) cannot keep the looper busy for ever; elsewhere they come at once,
        // as Robolectric's recreate() needs them.
        ShadowChoreographer.setPaused(GameActivity.class.isAssignableFrom(type));
        ActivityController<? extends Activity> activity;
        try {
            activity = Robolectric.buildActivity(type, intent).setup();
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause.getCause() != null && !(cause instanceof ProcessExit)) cause = cause.getCause();
            if (!(cause instanceof ProcessExit)) throw e;
            System.out.println("exit: " + type.getName() + " ended its process");
            return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        front = activity;
        run();
        return activity;
    }

    /**
     * Lets the main looper run for -Dseconds, while the app's own threads work; a permission the
     * activity in front asks for meanwhile is answered as -Dgrant says.
     */
    private static void run() throws Exception {
        long end = System.currentTimeMillis()
                + (long) (1000 * Double.parseDouble(System.getProperty("seconds", "2")));
        while (System.currentTimeMillis() < end) {
            // The system creates the services the app starts.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class), service).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            ShadowActivity.PermissionsRequest asked =
                    shadowOf(front.get()).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                boolean grant = Boolean.parseBoolean(System.getProperty("grant", "true"));
                System.out.println("asked: " + String.join(", ", asked.requestedPermissions)
                        + (grant ? " (granted)" : " (denied)"));
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED
                        : PackageManager.PERMISSION_DENIED);
                if (grant) {
                    shadowOf(RuntimeEnvironment.getApplication())
                            .grantPermissions(asked.requestedPermissions);
                }
                front.get().onRequestPermissionsResult(asked.requestCode,
                        asked.requestedPermissions, results);
            }
        }
    }

    private static View root(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /** A finger's tap: the nearest clickable view or list item holding the view takes it. */
    private static void tap(View view) {
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.isClickable()) {
                if (at.isEnabled()) at.performClick();
                return;
            }
            if (at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
