package org.evnerix.port.launcher;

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
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * The launcher's one long job at a time: imports, copies, cleanups, texture work. It runs on its
 * own thread while WorkService shows its progress in a notification.
 */
final class Work {
    /**
     * The job of this process, set by start. It stays set after the job has finished, until the
     * launcher has shown the result and clears it.
     */
    static volatile Job current;

    private Work() {}

    /** Whether a job runs. */
    static boolean busy() {
        Job job = current;
        return job != null && !job.finished;
    }

    /** Starts the job unless another one runs, which refuses it. */
    static synchronized boolean start(Context context, Job job) {
        if (busy()) {
            return false;
        }
        // Published before the thread starts, so the launcher's watcher and the service's first
        // tick find this job.
        current = job;
        new Thread(job::run, "work").start();
        context.startForegroundService(new Intent(context, WorkService.class));
        return true;
    }

    /**
     * A job: work() does it, reading cancelled through check() and setting the counters as it
     * goes. Constructing one has no effect; it may wait and never run.
     */
    abstract static class Job {
        /** The section that owns the job; its progress shows there. */
        final int section;
        final String title;
        /** The folder it works in, named in the result notification. */
        final File folder;
        volatile long total;
        volatile long done;
        volatile long itemsDone;
        volatile long itemsTotal;
        /** The entry at work, shown after the progress line; "" for none. */
        volatile String file = "";
        volatile boolean cancelled;
        /** Null after success; code 11 when stopped. */
        volatile Failure failure;
        /** Written last, so a thread that sees it true also sees failure. */
        volatile boolean finished;

        private final WorkProgress meter = new WorkProgress();
        private String language;

        /** A job of the files section. */
        Job(String title, File folder) {
            this(5, title, folder);
        }

        Job(int section, String title, File folder) {
            this.section = section;
            this.title = title;
            this.folder = folder;
        }

        abstract void work() throws Exception;

        /** Throws the stop failure once the job was asked to stop. */
        void check() throws Failure {
            if (cancelled) {
                throw new Failure(11, null);
            }
        }

        /** Done of total in 0…1000, 0 while the total is unknown. */
        int permille() {
            long all = total;
            return all > 0 ? (int) Math.min(1000, Math.max(0, done) * 1000 / all) : 0;
        }

        /**
         * Percent, sizes, items, elapsed time, speed and time left, in the launcher's language.
         * Texture jobs (section 98) count textures, the others files.
         */
        String progressText(Context context) {
            if (language == null) {
                String chosen = State.get(context, "choices", "language", "");
                language = chosen.isEmpty() ? Locale.getDefault().toLanguageTag() : chosen;
            }
            return meter.describe(language, section == 98, done, total, itemsDone, itemsTotal);
        }

        /** Runs work(), keeping whatever it throws as the failure. */
        private void run() {
            try {
                work();
            } catch (Throwable t) {
                Log.w("Launcher", "job " + title + ": " + t);
                failure = Failure.of(t);
            } finally {
                finished = true;
            }
        }
    }

    /**
     * Foreground service that shows the progress of the current job and, when the launcher is not
     * visible, posts a notification with its result. It leaves Work.current as it is.
     */
    public static final class WorkService extends Service {
        /** Notification IDs apart from those of UnpackService (1, 2) and TextureService (3, 4). */
        private static final int PROGRESS = 5;
        private static final int RESULT = 6;
        private static final String CHANNEL = "work";

        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Runs once a second on the main looper; when the job is gone or finished, the result is
         * posted only while the launcher is hidden, then the service stops.
         */
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                Job job = current;
                if (job == null || job.finished) {
                    if (job != null && !LauncherActivity.visible) {
                        result(job);
                    }
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                    return;
                }
                builder.setContentTitle(job.title)
                        .setProgress(1000, job.permille(), job.total <= 0)
                        .setContentText(job.progressText(WorkService.this).replace('\n', ' '));
                notifications.notify(PROGRESS, builder.build());
                handler.postDelayed(this, 1_000);
            }
        };
        private NotificationManager notifications;
        private Notification.Builder builder;

        /** Creates the channel; creating it again changes nothing. */
        static void channel(Context context) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, Texts.t(context, 28),
                            NotificationManager.IMPORTANCE_LOW));
        }

        @Override
        public void onCreate() {
            super.onCreate();
            notifications = getSystemService(NotificationManager.class);
            channel(this);
            // Clears a result left over from an earlier job.
            notifications.cancel(RESULT);
            builder = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(Texts.t(this, 28))
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(open(4));
            // Must follow the startForegroundService call in Work.start promptly.
            startForeground(PROGRESS, builder.build());
            handler.post(tick);
        }

        private void result(Job job) {
            // A stopped job is not an error.
            boolean stopped = job.failure != null && job.failure.code == 11;
            String outcome = job.failure == null ? Texts.t(this, 29)
                    : stopped ? Texts.t(this, 114) : Texts.failure(this, job.failure);
            notifications.notify(RESULT, new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(job.failure == null || stopped
                            ? android.R.drawable.stat_sys_download_done
                            : android.R.drawable.stat_notify_error)
                    .setContentTitle(job.title)
                    .setContentText(outcome)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(outcome + "\n" + job.folder.getPath()))
                    .setAutoCancel(true)
                    .setContentIntent(open(5))
                    .build());
        }

        private PendingIntent open(int request) {
            Intent open = new Intent(this, LauncherActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getActivity(this, request, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int id) {
            // Not restarted after process death; Work.current would be gone anyway.
            return START_NOT_STICKY;
        }

        @Override
        public void onDestroy() {
            // Keeps the tick from running after the service is destroyed.
            handler.removeCallbacks(tick);
            super.onDestroy();
        }
    }
}
