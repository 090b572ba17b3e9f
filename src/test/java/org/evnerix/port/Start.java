package org.evnerix.port;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.QueuedWork;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The start: Android's own start of an activity, with Robolectric as the host. It starts the
 * manifest's MAIN activity, or -Dactivity with -Dextras (key=value,...), runs its main looper,
 * taps the views named by -Dtap (texts, ";" between them), follows each activity it starts and
 * returns with its result when it finishes, creates the services the app starts and binds (a bound
 * one runs in the manifest's process, see {@link Services}), then saves a PNG of the screen (-Dpng)
 * and prints the texts and notifications on it and the clipboard's text. Shared storage is the
 * folder -Dsdcard, with the media store's pictures ({@link Media}); the app's private data (files,
 * preferences) the folder -Ddata (kept between starts; none by default); the system's file pickers,
 * which the package manager finds, answer with the paths -Dpick (";" between them), in turn. An
 * activity that ends its own process (one the manifest runs in a process of its own) ends only
 * itself, and the start follows the activity it started. After the taps it presses the keys -Dkeys
 * (KeyEvent names without KEYCODE_, ";" between them: ESCAPE;B; the BUTTON_ keys from a gamepad)
 * in the window in front, then touches the screen with the gestures -Dtouch (";" between them):
 * fingers joined by "+", each "x,y" (held still) or "x,y>x2,y2" (dragged), in fractions of the
 * screen, and "@ms" for how long the gesture lasts (100 by default), sent to the window as a device
 * sends them while the looper and time run on: "0.2,0.7>0.2,0.4@600" pushes a finger up,
 * "0.4,0.5+0.5,0.5+0.6,0.5" taps three fingers. Then the steps -Dthen, in turn: each a text to tap
 * as for -Dtap, in the dialog in front as well (a text field tapped takes the keys), or where no
 * view shows it, a key as for -Dkeys or a gesture as for -Dtouch; what they start is followed as
 * for -Dtap. Each key and gesture is told on stderr, in turn with what native code prints there.
 * As a display does, the start draws the window while the looper runs and gives each SurfaceView
 * its surface; the display runs at 120 Hz and has modes of 90 and 60 Hz, and the window in front
 * has the focus.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi", shadows = { Documents.Linux.class, Start.Adreno.class,
        Services.Binding.class, Services.Processes.class })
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
    private static final Set<SurfaceView> surfaced = new HashSet<>();
    private static Bitmap frame;
    /** The process's stderr, where the keys and touches are told in turn with what native code prints. */
    private static final PrintStream STDERR = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
    /** The gamepad's input device. */
    private static final int GAMEPAD = 7;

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
        // Its display: 120 Hz, with modes of 90 and 60 Hz at the same size.
        Display.Mode current = app.getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY).getMode();
        Display.Mode[] modes = new Display.Mode[3];
        for (int i = 0; i < modes.length; i++) {
            modes[i] = new Display.Mode(i + 1, current.getPhysicalWidth(), current.getPhysicalHeight(),
                    60 + 30 * i);
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY),
                ClassParameter.from(Consumer.class, (Consumer<DisplayConfig>) config -> {
                    config.supportedModes = modes;
                    config.modeId = config.defaultModeId = modes[2].getModeId();
                }));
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
        // The app's private data (files, preferences, databases), at the one path -Ddata and kept
        // from one start to the next when it names a folder.
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) {
            File kept = new File(data).getAbsoluteFile();
            kept.mkdirs();
            Object installed = ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo");
            for (String dir : new String[] { "mDataDirFile", "mCredentialProtectedDataDirFile",
                    "mDeviceProtectedDataDirFile" }) {
                ReflectionHelpers.setField(installed, dir, kept);
            }
            ReflectionHelpers.setField(installed, "mDataDir", kept.getPath());
            app.getApplicationInfo().dataDir = kept.getPath();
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
        Documents.installPicker();
        Media.install();
        try {
            follow(app, intent);
        } finally {
            System.setSecurityManager(null);
        }
    }

    /**
     * The end of a process of its own (an activity's or a service's), which under the start ends
     * only what runs in it.
     */
    static final class ProcessExit extends SecurityException {}

    /** The activities behind the one in front, each with the request that started the next. */
    private static final List<ActivityController<? extends Activity>> behind = new ArrayList<>();
    private static final List<ShadowActivity.IntentForResult> asked = new ArrayList<>();
    /** What the system's file pickers answer, in turn. */
    private static final List<String> picks = new ArrayList<>();

    /**
     * Starts the activity, taps, presses keys, touches, taps again, following what each step
     * starts, then shows the screen.
     */
    private static void follow(Application app, Intent intent) throws Exception {
        picks.addAll(Arrays.asList(System.getProperty("pick", "").split(";")));
        picks.remove("");
        front = start(intent);
        for (String text : steps("tap")) {
            tap(text);
            settle();
        }
        for (String name : steps("keys")) {
            key(name);
            settle();
        }
        for (String gesture : steps("touch")) {
            touch(gesture);
            settle();
        }
        // Taps after the keys and touches; a step that no view shows is a key, or else a gesture.
        for (String step : steps("then")) {
            boolean shown = find(root(front.get()), step) != null;
            if (!shown && code(step) != 0) key(step);
            else if (!shown && step.matches("[0-9.,>+@]*,[0-9.,>+@]*")) touch(step);
            else tap(step);
            settle();
        }
        Activity activity = front.get();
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
        // What the app copied (the diagnostic report).
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        if (clipboard.hasPrimaryClip()) {
            System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        }
        System.out.println("screen: " + png.getAbsolutePath());
        // What the app wrote to its preferences reaches their files, as when an activity stops.
        QueuedWork.waitToFinish();
    }

    /** The steps of an option, ";" between them. */
    private static List<String> steps(String option) {
        List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty(option, "").split(";")));
        steps.remove("");
        return steps;
    }

    /** Taps the view that shows the text, in the dialog in front if one shows. */
    private static void tap(String text) throws Exception {
        View view = find(root(front.get()), text);
        System.out.println("tap: " + text + (view == null ? " (not on the screen)" : ""));
        if (view != null) tap(view);
        run();
    }

    /**
     * Follows what a step did: a finished activity hands its result to the one that asked for it,
     * which comes back; an activity it started comes in front; the system's picker answers.
     */
    private static void settle() throws Exception {
        // recreate() puts a new activity in the old one's place.
        Activity activity = front.get();
        while (activity.isFinishing() && !behind.isEmpty()) {
            ShadowActivity.IntentForResult request = asked.remove(asked.size() - 1);
            front.pause().stop().destroy();
            front = behind.remove(behind.size() - 1);
            if (request.requestCode >= 0) {
                shadowOf(front.get()).receiveResult(request.intent,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            activity = front.restart().resume().windowFocusChanged(true).get();
            run();
        }
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        if (next != null && next.intent.getComponent() != null) {
            behind.add(front.windowFocusChanged(false).pause().stop());
            asked.add(next);
            front = start(next.intent);
        } else if (next != null && Documents.asks(next.intent) && !picks.isEmpty()) {
            System.out.println("pick: " + picks.get(0));
            shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK,
                    Documents.answer(next.intent, new File(picks.remove(0))));
            run();
        }
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // In the game, frames come as the looper's clock moves on, so a view that draws every frame
        // (the game's controls) cannot keep the looper busy for ever; elsewhere they come at once,
        // as Robolectric's recreate() needs them.
        ShadowChoreographer.setPaused(GameActivity.class.isAssignableFrom(type));
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(type, intent);
        try {
            activity.setup();
            // The window in front has the focus.
            if (activity.get().getWindow().getDecorView().getViewRootImpl() != null) {
                activity.windowFocusChanged(true);
            }
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause.getCause() != null && !(cause instanceof ProcessExit)) cause = cause.getCause();
            if (!(cause instanceof ProcessExit)) throw e;
            System.out.println("exit: " + type.getName() + " ended its process");
            // The activity it started, taken from the list that settle takes from.
            return start(shadowOf(activity.get()).getNextStartedActivityForResult().intent);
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
            display(front.get().getWindow().getDecorView());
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

    /** The display's frame: the window is drawn, as views may place what takes their touches there. */
    private static void display(View window) {
        if (window.getWidth() <= 0) return;
        if (frame == null || frame.getWidth() != window.getWidth()
                || frame.getHeight() != window.getHeight()) {
            frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        }
        window.draw(new Canvas(frame));
        surfaces(window);
    }

    /** The display gives each SurfaceView laid out in the window its surface, at the view's size. */
    private static void surfaces(View view) {
        if (view instanceof SurfaceView && view.getWidth() > 0 && surfaced.add((SurfaceView) view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder =
                    shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) surfaces(group.getChildAt(i));
        }
    }

    /** The key code of a KeyEvent name without KEYCODE_, 0 for none. */
    private static int code(String name) {
        try {
            return KeyEvent.class.getField("KEYCODE_" + name).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return 0;
        }
    }

    /**
     * A key's press and release, 90 ms apart, to the window in front: a keyboard's, or a
     * gamepad's for the BUTTON_ keys.
     */
    private static void key(String name) throws Exception {
        int code = code(name);
        if (code == 0) {
            STDERR.println("key: " + name + " (no such key)");
            return;
        }
        STDERR.println("key: " + name);
        View window = root(front.get());
        boolean pad = name.startsWith("BUTTON_");
        int device = pad ? GAMEPAD : KeyCharacterMap.VIRTUAL_KEYBOARD;
        int source = pad ? InputDevice.SOURCE_GAMEPAD : InputDevice.SOURCE_KEYBOARD;
        long down = SystemClock.uptimeMillis();
        window.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, 0, device, 0, 0,
                source));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(90));
        Thread.sleep(90);
        window.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0,
                device, 0, 0, source));
        run();
    }

    /**
     * A gesture of -Dtouch: every finger lands, they move in steps of 20 ms to their ends over the
     * gesture's time, and they lift in the reverse order.
     */
    private static void touch(String gesture) throws Exception {
        STDERR.println("touch: " + gesture);
        View window = front.get().getWindow().getDecorView();
        int at = gesture.indexOf('@');
        long ms = at < 0 ? 100 : Long.parseLong(gesture.substring(at + 1));
        String[] fingers = (at < 0 ? gesture : gesture.substring(0, at)).split("\\+");
        // Each finger's start and end in pixels.
        float[][] path = new float[fingers.length][];
        for (int i = 0; i < fingers.length; i++) {
            String[] ends = fingers[i].split(">");
            String[] from = ends[0].split(","), to = ends[ends.length - 1].split(",");
            path[i] = new float[] {
                Float.parseFloat(from[0]) * window.getWidth(), Float.parseFloat(from[1]) * window.getHeight(),
                Float.parseFloat(to[0]) * window.getWidth(), Float.parseFloat(to[1]) * window.getHeight() };
        }
        long down = SystemClock.uptimeMillis();
        int shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int i = 0; i < path.length; i++) {
            send(window, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | i << shift,
                    i + 1, path, 0);
        }
        long steps = Math.max(1, ms / 20);
        for (long step = 1; step <= steps; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / steps));
            Thread.sleep(ms / steps);
            send(window, down, MotionEvent.ACTION_MOVE, path.length, path, step / (float) steps);
        }
        for (int i = path.length - 1; i >= 0; i--) {
            send(window, down, i == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP | i << shift,
                    i + 1, path, 1);
        }
        run();
    }

    /** One touch event of the first count fingers, each at fraction t of its way. */
    private static void send(View window, long down, int action, int count, float[][] path, float t) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = path[i][0] + (path[i][2] - path[i][0]) * t;
            coords[i].y = path[i][1] + (path[i][3] - path[i][1]) * t;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties,
                coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The window in front: the dialog shown last of those still showing, else the activity's. */
    private static View root(Activity activity) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    /**
     * A finger's tap: the nearest clickable view or list item holding the view takes it, and the
     * focus if it takes it in touch mode (a text field).
     */
    private static void tap(View view) {
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.isFocusableInTouchMode()) at.requestFocus();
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
