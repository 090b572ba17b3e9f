/*
 * Checks that TouchLayout keeps items inside the screen when encoding them and reading them back,
 * and that it reads the older string form. That older form is name,x,y,width,height items
 * separated by semicolons. Items with a NaN or zero size are dropped.
 */
package org.evnerix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchLayoutTest {
    @Test
    public void savedLayoutReadsBackAsSaved() {
        TouchLayout layout = new TouchLayout();
        layout.put("jump", 0.99f, 0.5f, 0.2f, 0.1f);
        layout.put(TouchLayout.MOVE, 0.2f, 0.7f, 0.4f, 0.6f);

        TouchLayout read = new TouchLayout(layout.encode());

        assertFalse(read.legacy);
        // 0.99 reads back as 0.9, which is 1 − 0.2/2, consistent with x being the item's centre
        // kept on screen.
        assertEquals(0.9f, read.get("jump").x, 1e-6f);
        assertEquals(0.4f, read.get(TouchLayout.MOVE).width, 1e-6f);
    }

    @Test
    public void oldLayoutsAreMarkedAndBadItemsSkipped() {
        TouchLayout read = new TouchLayout("use,0.5,0.5,0.1,0.1;fly,0.5,0.5,0.1,0.1;map,NaN,0,1,1;"
                + "skip,0.5,0.5,0,0.1");

        assertTrue(read.legacy);
        // (0.54, 0.46) lies within 0.05 of the centre (0.5, 0.5), so the legacy item is hit.
        assertTrue(read.get("use").contains(0.54f, 0.46f));
        assertNull(read.get("map"));
        assertNull(read.get("skip"));
    }
}
