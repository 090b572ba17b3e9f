/*
 * Mirrors the unpack job in Unpacker.current into an ongoing foreground notification, refreshed
 * once a second by a runnable on the main looper. onCreate creates the channel, clears any earlier
 * result, enters the foreground and posts the first tick. Each tick either shows bytes and items
 * done or, once the job is finished or gone, posts a result notification if the launcher is hidden
 * and stops the service. The service holds no job reference between ticks, so it reports whichever
 * job is current.
 */
package org.evnerix.port;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Locale;

/**
 * Foreground service that shows the progress of the current unpack job and, when
 * the launcher is not visible, posts a notification with its result.
 */
public final class UnpackService extends Service {
    /**
     * These IDs, like request codes 0 and 1 below, differ from those in TextureService, so both
     * services' notifications and intents stay separate.
     */
    private static final int PROGRESS = 1;
    private static final int RESULT = 2;
    private static final String CHANNEL = "unpack";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            var job = Unpacker.current;
            // A missing job stops the service without posting any result.
            if (job == null || job.finished) {
                if (job != null && !Launcher.visible) result(job);
                stopForeground(true);
                stopSelf();
                return;
            }
            // The max keeps an empty plan from dividing by zero. For example, 30 done of 120 gives
            // 250 on the 0..1000 bar.
            var total = Math.max(1L, job.plan.size);
            // The bar is always determinate, unlike the texture bar, which is indeterminate while
            // scanning.
            builder.setProgress(1000, (int) (job.done * 1000L / total), false)
                    .setContentText(job.meter.describe(Locale.getDefault().getLanguage(),
                            false, job.done, job.plan.size, job.itemsDone, job.plan.files.size())
                            .replace('\n', ' '));
            notifications.notify(PROGRESS, builder.build());
            // Reschedules itself; only the finished branch or onDestroy ends the loop.
            handler.postDelayed(this, 1_000);
        }
    };
    private NotificationManager notifications;
    private Notification.Builder builder;

    @Override
    public void onCreate() {
        super.onCreate();
        notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL, Launcher.text(Launcher.T_UNPACKING_TITLE), NotificationManager.IMPORTANCE_LOW));
        // Removes the result of a previous job before the new progress shows.
        notifications.cancel(RESULT);
        var open = new Intent(this, Launcher.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(Launcher.text(Launcher.T_UNPACKING_TITLE))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Must come promptly when the service is launched with startForegroundService.
        startForeground(PROGRESS, builder.build());
        handler.post(tick);
    }

    private void result(Unpacker.Job job) {
        var open = new Intent(this, Launcher.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Success depends on failure alone; this job type has no cancelled flag to check.
        var ok = job.failure == null;
        notifications.notify(RESULT, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(ok ? android.R.drawable.stat_sys_download_done :
                        android.R.drawable.stat_notify_error)
                .setContentTitle(Launcher.text(ok ? Launcher.T_UNPACKED_TITLE : Launcher.T_FAILED_TITLE))
                .setContentText(job.target.getPath())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 1, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    /**
     * Lets callers dismiss a result without a running service, since the ID is fixed.
     */
    static void cancelResult(Context context) {
        context.getSystemService(NotificationManager.class).cancel(RESULT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // Not restarted after the system kills it; the tick loop reads no extras from the intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Keeps a pending tick from posting notifications after the service is gone.
        handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
