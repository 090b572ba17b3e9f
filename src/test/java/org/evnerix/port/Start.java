package org.evnerix.port;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.evnerix.port.launcher.Gpu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: Android's own start of an activity, with Robolectric as the host. It starts the
 * manifest's MAIN activity, or -Dactivity with -Dextras (key=value,...), runs its main looper,
 * taps the views named by -Dtap (texts, ";" between them), follows each activity it starts, then
 * saves a PNG of the screen (-Dpng) and prints the texts on it. Shared storage is the folder
 * -Dsdcard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device as installed: the shared storage at -Dsdcard, the native libraries where the
        // package manager puts them.
        File sdcard = new File(System.getProperty("sdcard", "target/sdcard")).getAbsoluteFile();
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.addExternalDir(sdcard.getPath());
        app.getApplicationInfo().nativeLibraryDir = new File(
                System.getProperty("java.library.path").split(File.pathSeparator)[0]).getAbsolutePath();
        // Its GPU, which Robolectric has not: an Adreno with Vulkan 1.1 that reads ETC2 and ASTC
        // textures but not DXT, as the launcher's probe would find it.
        Gpu gpu = new Gpu();
        gpu.probed = gpu.astc = true;
        gpu.renderer = "Adreno (TM) 640";
        gpu.vendor = "Qualcomm";
        Field probed = Gpu.class.getDeclaredField("gpu");
        probed.setAccessible(true);
        probed.set(null, gpu);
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
        Activity activity = start(intent);
        for (String text : System.getProperty("tap", "").split(";")) {
            if (text.isEmpty()) continue;
            View view = find(root(activity), text);
            // As a finger: the nearest clickable view takes the tap, and a disabled one ignores it.
            while (view != null && !view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            System.out.println("tap: " + text + (view == null ? " (not on the screen)"
                    : view.isEnabled() ? "" : " (disabled)"));
            if (view != null && view.isEnabled()) view.performClick();
            run();
            // recreate() puts a new activity in the old one's place.
            activity = front.get();
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) activity = start(next.intent);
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
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // What the app handed to other apps (a browser, the system's settings).
        for (Intent out; (out = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (out.getComponent() == null) System.out.println("started: " + out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // An activity that ends its process, as RestartActivity ends its own (":restart") on a
        // phone, would end the host's here: the exit is refused, and the start goes on with the
        // activity it started.
        SecurityManager host = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) {}

            @Override public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // In the game, frames come as the looper's clock moves on, so a view that draws every frame
        // (the game's controls) cannot keep the looper busy for ever; elsewhere they come at once,
        // as Robolectric's recreate() needs them.
        ShadowChoreographer.setPaused(GameActivity.class.isAssignableFrom(type));
        try {
            front = Robolectric.buildActivity(type, intent).setup();
        } catch (SecurityException exit) {
            System.out.println("ended its process: " + type.getName());
            return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            System.setSecurityManager(host);
        }
        run();
        return front.get();
    }

    private static ActivityController<? extends Activity> front;
    private static ShadowActivity.PermissionsRequest answered;

    /**
     * Lets the main looper run for -Dseconds, while the app's own threads work; a permission the
     * activity in front asks for meanwhile is answered as -Dgrant says.
     */
    private static void run() throws InterruptedException {
        long end = System.currentTimeMillis()
                + (long) (1000 * Double.parseDouble(System.getProperty("seconds", "2")));
        while (System.currentTimeMillis() < end) {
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

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof AdapterView) {
            // A list's row takes the tap as the list's item, as under a finger.
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (find(row, text) == null) continue;
                int at = list.getPositionForView(row);
                row.setOnClickListener(
                        v -> list.performItemClick(row, at, list.getItemIdAtPosition(at)));
                return row;
            }
            return null;
        }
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
