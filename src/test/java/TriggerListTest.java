/*
 * Tests Trigger as a linked list whose nodes chain through firstChild and whose count sits in
 * value, using items to read the chain in order. The test appends, finds, removes, inserts before
 * a node and clears, checking order and count after each step.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The Trigger linked list that holds every actor list of the world. */
public class TriggerListTest
{
    private static Object[] items(Trigger list)
    {
        // The array is sized from value, so a chain longer than the count fails here with an index
        // error.
        Object[] out = new Object[list.value];
        int i = 0;
        for (Trigger t = list.firstChild; t != null; t = t.firstChild)
            out[i++] = t.data;
        assertEquals("count kept in value", list.value, i);
        return out;
    }

    @Test
    public void appendsFindsAndRemovesKeepingOrderAndCount()
    {
        Trigger list = new Trigger();
        String a = "a", b = "b", c = "c";
        list.addChild(a, null);
        list.addChild(b, null);
        list.addChild(c, null);
        assertArrayEquals(new Object[] {a, b, c}, items(list));
        assertSame(b, list.findChild(b).data);
        assertNull(list.findChild("x"));

        list.removeChild(list.findChild(b));
        assertArrayEquals(new Object[] {a, c}, items(list));
        list.removeChild(list.findChild(a));
        list.removeChild(list.findChild(c));
        assertEquals(0, list.value);
        assertNull(list.firstChild);
        assertNull(list.lastChild);

        list.addChild(a, null);
        assertArrayEquals(new Object[] {a}, items(list));
        // A null second argument appends; a node inserts in front of it.
        list.addChild(b, list.findChild(a)); // insert before a node
        assertArrayEquals(new Object[] {b, a}, items(list));
        list.clearChildren();
        assertEquals(0, list.value);
        assertNull(list.getChildren());
    }
}
