/*
 * Tests how Failure.of turns a throwable into a code and detail, and that it returns an existing
 * Failure as it is.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.junit.Test;

public class FailureTest {
    @Test
    public void ofKeepsFailuresAndClassifiesTheRest() {
        Failure stopped = new Failure(11, null);
        assertSame(stopped, Failure.of(stopped));
        // An IOException mentioning ENOSPC gives code 8, and EACCES or EROFS gives 9.
        assertEquals(8, Failure.of(new IOException("write failed: ENOSPC (No space left on device)")).code);
        assertEquals(9, Failure.of(new IOException("open failed: EACCES (Permission denied)")).code);
        assertEquals(9, Failure.of(new IOException("open failed: EROFS (Read-only file system)")).code);

        Failure other = Failure.of(new IOException("data/info.xml (void)"));
        // Any other message gives code 10 and is kept as the detail.
        assertEquals(10, other.code);
        assertEquals("data/info.xml (void)", other.detail);
        Failure error = Failure.of(new OutOfMemoryError("big"));
        assertEquals(10, error.code);
        // For an Error the detail is its toString, class name included.
        assertEquals("java.lang.OutOfMemoryError: big", error.detail);
    }
}
