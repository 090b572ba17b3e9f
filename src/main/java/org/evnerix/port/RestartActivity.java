/*
 * Kills the process whose pid arrives in the intent, then starts the launcher or a game activity
 * in a new task and exits its own process. The LAUNCHER flag chooses LauncherActivity; otherwise
 * the distribution extra chooses TensionActivity for "tension" and GameActivity for anything else.
 * All incoming extras are passed on.
 */
package org.evnerix.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.evnerix.port.launcher.LauncherActivity;

/** Kills the previous process and restarts the launcher or game in a new task. */
public final class RestartActivity extends Activity {
    static final String LAUNCHER = "launcher";

    static final String PID = "pid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or non-positive pid skips the kill.
        int previous = getIntent().getIntExtra(PID, -1);
        if (previous > 0) {
            android.os.Process.killProcess(previous);
        }

        boolean launcher = getIntent().getBooleanExtra(LAUNCHER, false);
        Intent next = new Intent(this, launcher ? LauncherActivity.class
                : "tension".equals(getIntent().getStringExtra(GameActivity.EXTRA_DISTRIBUTION))
                ? TensionActivity.class : GameActivity.class);
        // The launcher's other choices (renderer, options, intro) go along as they came.
        next.putExtras(getIntent());
        next.putExtra(GameActivity.EXTRA_DISTRIBUTION, getIntent().getStringExtra(GameActivity.EXTRA_DISTRIBUTION));
        next.putExtra(Launcher.EXTRA_GAME, getIntent().getStringExtra(Launcher.EXTRA_GAME));
        next.putExtra(GameActivity.EXTRA_USERDATA, getIntent().getStringExtra(GameActivity.EXTRA_USERDATA));
        // NEW_TASK with CLEAR_TASK clears the old task, so the started activity becomes its root.
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(next);
        finish();

        // Exits the process after starting the next activity, so the next activity runs in a new
        // process rather than this one.
        Runtime.getRuntime().exit(0);
    }
}
