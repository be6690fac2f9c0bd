/*
 * Pins down StringList's behaviour as plain JUnit, without Robolectric: name=value entries, sorted
 * insertion and search, bulk loading, and the text form. Lookups by name, by whole entry and by
 * index are checked against the same lists.
 */
package dorsarel.fingerprint.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class StringListTest {
    @Test
    public void nameValueEntries() {
        StringList sList = new StringList();
        sList.SetValue("001.002", "2009.7638");
        sList.SetValue("001.003", "22BC.0001");
        // SetValue on an existing name replaces its value, so the count stays at 3.
        sList.SetValue("001.002", "2009.0001");
        // "=x" is stored with an empty name and the value "x".
        sList.Add("=x");

        assertEquals(3, sList.getCount());
        assertEquals("2009.0001", sList.GetValue("001.002"));
        assertEquals("001.003", sList.GetName(1));
        assertEquals("22BC.0001", sList.GetValue(1));
        assertEquals("", sList.GetName(2));
        assertEquals("x", sList.GetValue(2));
        // A missing name gives an empty string, not null.
        assertEquals("", sList.GetValue("none"));
        // With true, FindItem matches names; with false, it matches whole entries, and "001.003"
        // alone is no whole entry.
        assertEquals(1, sList.FindItem("001.003", true));
        assertEquals(-1, sList.FindItem("001.003", false));
        assertEquals(1, sList.IndexOf("001.003=22BC.0001"));

        sList.SetValue(1, "2009.0002");
        assertEquals("001.003=2009.0002", sList.Get(1));
    }

    @Test
    public void sortedList() {
        StringList sList = new StringList();
        sList.SetSorted(true);
        // Add returns the sorted position: "d" goes to 0, "b" to 0, "f" to 2 and "c" to 1.
        assertEquals(0, sList.Add("d"));
        assertEquals(0, sList.Add("b"));
        assertEquals(2, sList.AddObject("f", "object f"));
        assertEquals(1, sList.Add("c"));
        assertArrayEquals(new String[] {"b", "c", "d", "f"}, sList.getStrings());
        // Find ignores case by default, so "D" finds "d" at 2. The absent "e" returns 3, the
        // position it would be inserted at, between "d" and "f".
        assertEquals(2, sList.Find("D"));
        assertEquals(3, sList.Find("e"));

        try {
            sList.Put(0, "a");
            fail("Put on a sorted list");
        } catch (IllegalStateException e) {
            // expected: Put would break the order
        }

        StringList sUnsorted = new StringList();
        sUnsorted.AddStrings(new String[] {"e", "a", "C", "b", "d", "a"});
        sUnsorted.SetSorted(true);
        // Turning sorting on reorders existing entries case-insensitively, so "C" falls between
        // "b" and "d", and the duplicate "a" is kept.
        assertArrayEquals(new String[] {"a", "a", "b", "C", "d", "e"}, sUnsorted.getStrings());
    }

    @Test
    public void bulkAndText() {
        StringList sList = new StringList();
        sList.setStrings(new String[] {"b", "a"});
        sList.SetSorted(true);
        // After sorting, "a" is at index 0, so deleting index 0 leaves only "b".
        sList.Delete(0);
        assertArrayEquals(new String[] {"b"}, sList.getStrings());

        StringList sOther = new StringList();
        // The empty middle line is dropped, leaving 2 entries.
        sOther.setTextStr("x" + System.lineSeparator() + System.lineSeparator() + "y");
        assertEquals(2, sOther.getCount());
        sOther.Exchange(0, 1);
        sOther.Put(1, "z");
        sOther.PutObject(1, "object z");
        sOther.AddStrings(sList);
        // getTextStr ends every entry with a line separator, the last entry included.
        assertEquals("y" + System.lineSeparator() + "z" + System.lineSeparator() + "b"
                + System.lineSeparator(), sOther.getTextStr());

        assertEquals(0, sOther.FindItem("Y", false));
        // CaseSensitive is a public field, and setting it makes "Y" no longer match "y".
        sOther.CaseSensitive = true;
        assertEquals(-1, sOther.FindItem("Y", false));

        sOther.Clear();
        assertEquals(0, sOther.getCount());
    }
}
