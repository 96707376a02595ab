/*
 * Checks that CSVUtils.fixCSVReader makes an existing opencsv CSVReader read from another reader,
 * and that it refuses a null for either argument.
 */
package org.cyrelin.workflow.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

import au.com.bytecode.opencsv.CSVReader;

public class CSVUtilsTest
{
    @Test
    public void theCsvReaderReadsFromTheGivenReader() throws Exception
    {
        CSVReader reader = new CSVReader(new StringReader("old,line\n"));
        // After the call, the reader's first input "old,line" is never returned. The next row
        // comes from the new reader, and the comma inside the quotes stays in its field.
        CSVUtils.fixCSVReader(new BufferedReader(new StringReader("new,\"quoted, line\"\n")), reader);
        assertArrayEquals(new String[] { "new", "quoted, line" }, reader.readNext());
        reader.close();
    }

    @Test
    public void rejectsANullReader()
    {
        CSVReader reader = new CSVReader(new StringReader(""));
        // Both the source reader and the CSVReader must be non-null.
        assertThrows(IllegalArgumentException.class, () -> CSVUtils.fixCSVReader(null, reader));
        assertThrows(IllegalArgumentException.class,
                     () -> CSVUtils.fixCSVReader(new BufferedReader(new StringReader("")), null));
    }
}
