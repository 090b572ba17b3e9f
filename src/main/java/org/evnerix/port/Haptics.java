/*
 * Plays short one-shot vibrations for game events and a repeating pulse that can run between them.
 * Each cue records when it ends and, while the pulse is on, schedules the pulse to restart 10 ms
 * later. startPulse waits out any remaining cue time through the main-looper handler. All calls do
 * nothing when the device has no vibrator.
 */
package org.evnerix.port;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Short vibration cues and a repeating pulse for game events. */
final class Haptics {
    private final Vibrator vibrator;
    private final boolean amplitude;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable resumePulse = this::startPulse;
    private boolean enabled = true;
    private boolean pulsing;
    private long busyUntil;

    Haptics(Context context) {
        Vibrator system = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A null vibrator marks a device without vibration, and every method checks for it.
        vibrator = system != null && system.hasVibrator() ? system : null;
        amplitude = vibrator != null && vibrator.hasAmplitudeControl();
    }

    void setEnabled(boolean enabled) {
        // Disabling cancels output but leaves pulsing set, so re-enabling resumes a pulse that was
        // requested earlier.
        this.enabled = enabled;
        if (!enabled && vibrator != null) {
            handler.removeCallbacks(resumePulse);
            vibrator.cancel();
        } else if (enabled && pulsing) {
            startPulse();
        }
    }

    /**
     * Each cue is a duration in ms and a strength on the 1 to 255 scale; the strength is used only
     * when amplitude control exists.
     */
    void tick() { once(9, 70); }

    void land() { once(16, 110); }

    void damage() { once(45, 220); }

    void pulse(boolean on) {
        if (on == pulsing) return;
        pulsing = on;
        if (on) startPulse();
        else if (vibrator != null) {
            handler.removeCallbacks(resumePulse);
            vibrator.cancel();
        }
    }

    private void startPulse() {
        if (!enabled || !pulsing || vibrator == null) return;
        long delay = busyUntil - SystemClock.uptimeMillis();
        if (delay > 0) {
            // Wait until the running one-shot cue has finished before restarting the pulse.
            handler.postDelayed(resumePulse, delay);
            return;
        }
        // Starting with 0 ms off, 22 ms at strength 45, then 210 ms off, and repeating from index
        // 1, this loops a 232 ms cycle.
        long[] timings = {0, 22, 210};
        int[] levels = {0, 45, 0};
        vibrator.vibrate(amplitude ? VibrationEffect.createWaveform(timings, levels, 1)
            : VibrationEffect.createWaveform(timings, 1));
    }

    private void once(int milliseconds, int level) {
        if (!enabled || vibrator == null) return;
        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds,
            amplitude ? level : VibrationEffect.DEFAULT_AMPLITUDE));
        busyUntil = SystemClock.uptimeMillis() + milliseconds;
        if (pulsing) {
            handler.removeCallbacks(resumePulse);
            // For damage, the pulse restarts 55 ms later. By then busyUntil, set 45 ms ahead, has
            // passed.
            handler.postDelayed(resumePulse, milliseconds + 10);
        }
    }
}
