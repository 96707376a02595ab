/*
 * Checks the natural ordering of names that contain numbers, where digit runs compare by value,
 * for NumericalFilenameComparator on strings and NumericalFileComparator on File objects.
 */
package org.cyrelin.workflow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NumericalFilenameComparatorTest
{
    @Test
    public void sortsNamesAndFilesInNaturalOrderWithNullsLast()
    {
        List<String> names = Arrays.asList("foo10", null, "foo2", "bar1", "foo1");
        names.sort(NumericalFilenameComparator.INSTANCE);
        // null sorts after every name, and foo2 comes before foo10 because 2 < 10, not because of
        // the characters.
        assertEquals(Arrays.asList("bar1", "foo1", "foo2", "foo10", null), names);

        List<File> files = Arrays.asList(new File("x/run10.txt"), null, new File("y/run9.txt"));
        files.sort(NumericalFileComparator.INSTANCE);
        // Files compare by name alone, so y/run9.txt comes first even though folder x sorts before
        // y.
        assertEquals(Arrays.asList(new File("y/run9.txt"), new File("x/run10.txt"), null), files);
    }

    @Test
    public void comparesNamePartsNumberByNumber()
    {
        NumericalFilenameComparator c = new NumericalFilenameComparator();
        // Only the last path part counts, and leading zeros do not: s007 equals s7.
        assertEquals(0, c.compare("a/foo2.txt", "b/foo2.txt"));
        assertEquals(0, c.compare("s007", "s7"));
        // A name that is a prefix of another sorts first.
        assertTrue(c.compare("foo", "foo1") < 0);
        assertTrue(c.compare("a2b10", "a2b9") > 0);
        // A digit run past the range of an int, such as a timestamp, is still a number.
        assertTrue(c.compare("run2", "run15000000000") < 0);
        // Upper-case Zeta sorts before lower-case alpha, so case is not folded.
        assertTrue(c.compare("Zeta1", "alpha1") < 0);
    }
}
