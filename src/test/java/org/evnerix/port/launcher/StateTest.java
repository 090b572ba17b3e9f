/*
 * Checks State, the launcher's store of property groups. A key written with put reads back with
 * get, a null value removes it, and update runs a read-modify-write on a group without losing
 * concurrent writes.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void putGetAndRemove() {
        // No launch record exists yet for "void", so its group reads as empty.
        assertTrue(State.read(context, State.launch("void")).isEmpty());
        State.put(context, "choices", "last", "tension");
        assertEquals("tension", State.get(context, "choices", "last", ""));
        State.put(context, "choices", "last", null);
        // After the null put the key is gone, and get returns the given default.
        assertEquals("none", State.get(context, "choices", "last", "none"));
    }

    /** Concurrent updates each see the previous one, so no increment is lost. */
    @Test
    public void updatesAreAtomicAcrossThreads() throws Exception {
        List<Thread> threads = new ArrayList<>();
        // Eight threads of 25 increments each must leave n at 200. If update let two threads read
        // the same old value, one increment would be lost and the count would fall short.
        for (int t = 0; t < 8; t++) {
            Thread thread = new Thread(() -> {
                for (int i = 0; i < 25; i++) {
                    State.update(context, "choices", p -> p.setProperty("n",
                            Integer.toString(Integer.parseInt(p.getProperty("n", "0")) + 1)));
                }
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals("200", State.get(context, "choices", "n", ""));
    }
}
