package org.cyrelin.workflow.tasks;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Processing of memory requirements in tasks.
 * The static method {@link #getMemoryKilobytes(String)} can be used
 * for both calculating the real memory used in a process, and also
 * for estimating whether a running instance of a task has exceeded
 * its memory allowance.
 * <p>
 * The memory value is expected to have an integer value followed by
 * a multiplier or suffix. Allowed suffixes are:
 * </p>
 * <ul>
 * <li> <b>k</b> : Kilobyte. </li>
 * <li> <b>m</b> (or nothing) : Megabyte. </li>
 * <li> <b>g</b> : Gigabyte. </li>
 * </ul>
 */
public class MemoryRequirements
{
    /**
     * Only digits followed by at most one suffix are accepted, with no spaces, sign or decimal
     * point; for example "512", "4G" or "100k".
     */
    public static final Pattern MEMORY_PATTERN = Pattern.compile("^(\\d+)([GgMmKk])?$");

    /**
     * Find out if a memory value is valid.
     * @param mem  The memory value to test. If {@code null} then it will be <i>not</i> valid.
     * @return {@code true} if the memory value has a valid format, {@code false} otherwise.
     * @see #getMemoryKilobytes(String)
     */
    public static boolean isValidMemoryPattern(String mem)
    {
        return mem != null && MEMORY_PATTERN.matcher(mem).matches();
    }

    /**
     * Get the amount of memory associated with a given memory value
     * @param mem  The memory value. A number followed by a suffix {@code k}, {@code m} or {@code g}.
     * @return The amount of user memory in kilobytes, or 0 if the argument is {@code null}.
     */
    public static long getMemoryKilobytes(String mem)
    {
        return calculateMemory(mem);
    }

    /**
     * Get the amount of memory associated with a given memory value
     * @param mem  The memory value. A number followed by a suffix {@code k}, {@code m} or {@code g}.
     * @return The amount of user memory in megabytes, or 0 if the argument is {@code null}.
     */
    public static long getMemoryMegabytes(String mem)
    {
        // Integer shift truncates the result, so "1500k" gives 1 megabyte.
        return calculateMemory(mem) >> 10;
    }

    /**
     * Get the amount of memory associated with a given memory value
     * @param mem  The memory value. A number followed by a suffix {@code k}, {@code m} or {@code g}.
     * @return The amount of user memory in gigabytes, or 0 if the argument is {@code null}.
     */
    public static long getMemoryGigabytes(String mem)
    {
        // For example, "1536m" gives 1572864 kilobytes, which shifts down to 1 gigabyte.
        return calculateMemory(mem) >> 20;
    }

    static long calculateMemory(String memoryString)
    {
        long memoryValue = 0L;
        if (memoryString != null)
        {
            Matcher m = MEMORY_PATTERN.matcher(memoryString);
            // Null gives 0, but a string that does not match the pattern throws.
            if (!m.matches()) throw new IllegalArgumentException(memoryString + " does not match the expected format for memory values.");

            // A value with no suffix is taken as megabytes.
            char modifier = 'm';
            String value = m.group(1);
            if (m.group(2) != null)
            {
                modifier = m.group(2).charAt(0);
            }
            // Parse as decimal; leading zeros must not switch to octal.
            Long val = Long.valueOf(value);
            switch(modifier)
            {
                case 'g':
                case 'G':
                    // For example, "2g" gives 2 << 20 = 2097152 kilobytes. Very large values can
                    // overflow the long without any error.
                    memoryValue = val << 20;
                    break;
                case 'm':
                case 'M':
                    memoryValue = val << 10;
                    break;
                case 'k':
                case 'K':
                    memoryValue = val;
            }
        }
        return memoryValue;
    }
}
