package org.evnerix.port.launcher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * What the port adds to the launcher: checks of a part's folder beyond its needed files, the
 * extras of the game's intent, and the migration of older settings. The spec names the class
 * ("hooks" in "app"); each method left out means nothing to add.
 */
public interface PortHooks {
    /** Files the folder lacks besides the part's needed ones; never null. */
    default List<String> missing(Context context, String distribution, String part, File folder) {
        return Collections.emptyList();
    }

    /** Throws when the folder found for the part cannot serve it. */
    default void verifyInstallation(Context context, String distribution, String part, File folder)
            throws IOException {
    }

    /** Adds the port's extras to the intent that starts the game. */
    default void prepare(Context context, String distribution, Intent intent) {
    }

    /** Takes over the settings of an older launcher; runs once, with storage access. */
    default void migrate(Context context) {
    }

    /** Why the folder may not be used for the part, or null. */
    default String installationProblem(
            Context context, String distribution, String part, File folder) {
        return null;
    }

    /** Why the option may not take the value, or null. */
    default String optionProblem(Context context, String option, String value) {
        return null;
    }

    /** The hooks the spec names, or hooks that add nothing when it names none or they fail to load. */
    static PortHooks of(Context context) {
        String name = Spec.get(context).hooks;
        if (!name.isEmpty()) {
            try {
                return (PortHooks) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
                Log.w("Launcher", "hooks: " + e);
            }
        }
        return new PortHooks() {
        };
    }
}
