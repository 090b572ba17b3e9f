/*
 * Mirrors the texture job in Textures.current into an ongoing foreground notification, refreshed
 * once a second by a runnable on the main looper. onCreate creates the channel, clears any earlier
 * result, enters the foreground and posts the first tick. Each tick either updates the progress
 * or, once the job is finished or gone, posts a result notification if the launcher is hidden and
 * stops the service. The service keeps no job of its own, so it shows whichever job is current at
 * each tick.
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
 * Foreground service that shows the progress of the current texture job and, when
 * the launcher is not visible, posts a notification with its result.
 */
public final class TextureService extends Service {
    /**
     * These IDs, like request codes 2 and 3 below, differ from those in UnpackService, so both
     * services' notifications and intents stay separate.
     */
    private static final int PROGRESS = 3;
    private static final int RESULT = 4;
    private static final String CHANNEL = "textures";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            var job = Textures.current;
            // A missing job stops the service without posting any result.
            if (job == null || job.finished) {
                if (job != null && !Launcher.visible) result(job);
                stopForeground(true);
                stopSelf();
                return;
            }
            var values = job.progress();
            // Scales counters 3 and 4 to 0..1000, so 250 of 1000 gives 250. The max avoids
            // dividing by zero, and the bar is indeterminate while the job is scanning.
            builder.setProgress(1000, (int) (values[3] * 1000L / Math.max(1, values[4])),
                            values[0] == Textures.SCANNING)
                    .setContentText(job.meter.describe(Locale.getDefault().getLanguage(),
                            true, values[3], values[4], values[1], values[2])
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
                CHANNEL, Launcher.text(Launcher.T_TEX_CONVERTING), NotificationManager.IMPORTANCE_LOW));
        // Removes the result of a previous job before the new progress shows.
        notifications.cancel(RESULT);
        var open = new Intent(this, Launcher.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(Launcher.text(Launcher.T_TEX_CONVERTING))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, 2, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Must come promptly, because Textures.start launches this service with
        // startForegroundService.
        startForeground(PROGRESS, builder.build());
        handler.post(tick);
    }

    private void result(Textures.Job job) {
        var open = new Intent(this, Launcher.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A cancelled job is reported as failed here, even though Textures.Job leaves failure null
        // on cancel.
        var ok = job.failure == null && !job.cancelled;
        notifications.notify(RESULT, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(ok ? android.R.drawable.stat_sys_download_done :
                        android.R.drawable.stat_notify_error)
                .setContentTitle(Launcher.text(ok ? Launcher.T_TEX_DONE : Launcher.T_TEX_FAILED))
                .setContentText(job.game.getPath())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 3, open,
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
