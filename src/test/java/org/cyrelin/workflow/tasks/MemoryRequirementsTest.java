/*
 * Checks how MemoryRequirements turns memory strings such as "512M" into kilobytes, megabytes or
 * gigabytes, and which strings it refuses.
 */
package org.cyrelin.workflow.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MemoryRequirementsTest
{
    @Test
    public void readsKilobytesMegabytesGigabytesAndNoSuffix()
    {
        assertEquals(100L, MemoryRequirements.getMemoryKilobytes("100k"));
        assertEquals(512L * 1024, MemoryRequirements.getMemoryKilobytes("512M"));
        // A bare number counts as megabytes, and a leading zero does not matter: "010" gives 10 ×
        // 1024 = 10240 kilobytes.
        assertEquals(10L * 1024, MemoryRequirements.getMemoryKilobytes("010"));
        assertEquals(2L * 1024 * 1024, MemoryRequirements.getMemoryKilobytes("2g"));
        assertEquals(0L, MemoryRequirements.getMemoryKilobytes(null));
        // Results are whole units and round down: 1500 / 1024 ≈ 1.46 gives 1 megabyte, and 1536 /
        // 1024 = 1.5 gives 1 gigabyte.
        assertEquals(1L, MemoryRequirements.getMemoryMegabytes("1500k"));
        assertEquals(1L, MemoryRequirements.getMemoryGigabytes("1536m"));
    }

    @Test
    public void aBadValueThrows()
    {
        // These strings are an empty string, a fraction, a space before the unit and an unknown
        // unit.
        for (String bad : new String[] { "", "1.5g", "12 m", "4t" })
        {
            assertFalse(bad, MemoryRequirements.isValidMemoryPattern(bad));
            assertThrows(bad, IllegalArgumentException.class, () -> MemoryRequirements.getMemoryKilobytes(bad));
        }
    }
}
