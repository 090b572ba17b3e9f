package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File folder = new File("/sdcard/TheVoid");

    @After
    public void clear() {
        Work.current = null;
    }

    /** A job that counts half its bytes and items, then waits for release or a stop. */
    private static final class Halfway extends Work.Job {
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch counted = new CountDownLatch(1);

        Halfway(File folder) {
            super(98, "Processing the textures", folder);
        }

        @Override
        void work() throws Exception {
            total = 2_000_000;
            itemsTotal = 4;
            done = 1_000_000;
            itemsDone = 2;
            counted.countDown();
            release.await();
            check();
        }
    }

    private static void await(Work.Job job) throws InterruptedException {
        for (int i = 0; i < 500 && !job.finished; i++) {
            Thread.sleep(10);
        }
        assertTrue(job.finished);
    }

    @Test
    public void aJobShowsItsProgressInTheServiceAndItsResult() throws Exception {
        State.put(app, "choices", "language", "en");
        Halfway job = new Halfway(folder);
        assertTrue(Work.start(app, job));
        job.counted.await();
        assertTrue(Work.busy());
        assertFalse(Work.start(app, new Halfway(folder)));
        assertEquals(500, job.permille());
        assertTrue(job.progressText(app), job.progressText(app).startsWith("50% · 1.0 MB / 2.0 MB · textures: 2 / 4\n"));

        Work.WorkService service = Robolectric.buildService(Work.WorkService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        Notification progress = shadowOf(service).getLastForegroundNotification();
        assertEquals("Processing the textures", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(500, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        job.release.countDown();
        await(job);
        assertNull(job.failure);
        assertFalse(Work.busy());
        // The launcher is not on screen, so the service posts the result and leaves the job.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification result = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(6);
        assertEquals("Done", result.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(job, Work.current);
    }

    @Test
    public void aStopAndAnErrorEndTheJobWithTheirFailure() throws Exception {
        Halfway stopped = new Halfway(folder);
        Work.start(app, stopped);
        stopped.counted.await();
        stopped.cancelled = true;
        stopped.release.countDown();
        await(stopped);
        assertEquals(11, stopped.failure.code);

        Work.Job full = new Work.Job("Copy", folder) {
            @Override
            void work() throws IOException {
                throw new IOException("write failed: ENOSPC (No space left on device)");
            }
        };
        assertEquals(5, full.section);
        assertTrue(Work.start(app, full));
        await(full);
        assertEquals(8, full.failure.code);

        Work.Job broken = new Work.Job(74, "Clean", folder) {
            @Override
            void work() {
                throw new IllegalStateException("broken");
            }
        };
        Work.start(app, broken);
        await(broken);
        assertEquals(10, broken.failure.code);
        assertTrue(broken.failure.detail.contains("broken"));
    }
}
