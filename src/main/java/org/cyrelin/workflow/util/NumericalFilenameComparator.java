package org.cyrelin.workflow.util;

import com.dzone.Splitter;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.apache.commons.collections4.comparators.NullComparator;
import org.apache.commons.io.FilenameUtils;

/**
 * Comparator that orders filenames in natural order. The difference between
 * this comparator and {@link NumericalFileComparator} is that in this one, you
 * are comparing the filenames themselves rather than file objects.  The names
 * are split on runs of numerical digits, and those parts compared so that
 * files with lower numbers are brought to the top of the list.
 */
public class NumericalFilenameComparator implements Comparator<String>
{
    /** A <em>static</em> shared instance of this comparator. */
    public static final Comparator<String> INSTANCE =
            new NullComparator<String>(new NumericalFilenameComparator());
    
    /** This is used to split a filename string up into its bits. */
    private static final String WITH_DELIMITER = "((?<=%1$s)|(?=%1$s))";
    private static Pattern splitPattern = Pattern.compile(String.format(WITH_DELIMITER, "\\d++"));
    
    /** Splits names into runs of digits and the text between them. */
    private static Splitter splitter = new Splitter("\\d+", true);
    
    /**
     * Returns a value indicating the natural order of the two file names.
     * 
     * <p>For example, a file called "foo1" would come before "foo2" and "bar1" 
     * would come before "foo1".  The filenames are split into blocks of numeric
     * and non-numeric characters; sequences of numbers are treated as one.</p>
     *  
     * @param n1 the first filename to compare
     * @param n2 the second filename to compare
     * @return positive if <tt>n1</tt> comes after <tt>n2</tt>, zero if they
     * are the same (not necessarily equal if there are differences in the 
     * length and positioning of numbers on the filenames), or negative if 
     * <tt>n1</tt> comes before <tt>n2</tt>
     */
    @Override
    public int compare(String n1, String n2)
    {
        // Any directory part is removed first, so "a/foo2" and "b/foo2" compare as equal.
        String[] n1parts = splitter.split(FilenameUtils.getName(n1));
        String[] n2parts = splitter.split(FilenameUtils.getName(n2));
        int i = 0;
        int result = 0;
        while (result == 0 && i < Math.min(n1parts.length, n2parts.length))
        {
            // If either part fails to parse, the parts are compared as text, where "B" comes
            // before "a". A digit run of any length parses.
            try
            {
                // When both parts parse, the comparison is numeric: "2" comes before "10", and
                // "007" equals "7", which is why a zero result need not mean equal names.
                BigInteger n1i = new BigInteger(n1parts[i]);
                BigInteger n2i = new BigInteger(n2parts[i]);
                result = n1i.compareTo(n2i);
            }
            catch (NumberFormatException nfe)
            {
                // Case-sensitive String comparison if either part
                // is not a number.
                result = n1parts[i].compareTo(n2parts[i]);
            }
            ++i;
        }
        
        // Names that match so far are ordered by their number of parts.
        if (result == 0)
        {
            // Example: when all shared parts are equal, "foo" comes before "foo1" because it has
            // fewer parts.
            result = n1parts.length - n2parts.length;
        }
        return result;
    }
}
