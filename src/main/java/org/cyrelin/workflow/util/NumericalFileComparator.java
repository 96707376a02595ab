package org.cyrelin.workflow.util;

import java.io.File;
import java.util.Comparator;

import org.apache.commons.collections4.comparators.NullComparator;

/**
 * Comparator that orders files by name in natural order, with numbers
 * compared numerically. The name of the file (not its absolute path)
 * is compared using the {@link NumericalFilenameComparator}. To use this
 * comparator on a list of files, use
 * <pre>
 * List{@literal <}File{@literal >} mylist;
 * Collections.sort(mylist, NumericalFileComparator.INSTANCE);
 * </pre>
 */
public class NumericalFileComparator implements Comparator<File>
{
    
    /** A <em>static</em> shared instance of this comparator. */
    public static final Comparator<File> INSTANCE =
            new NullComparator<File>(new NumericalFileComparator());
    
    private Comparator<String> nameComparator =
        new NumericalFilenameComparator();

    @Override
    public int compare(File f1, File f2)
    {
        // Only the names are compared, so files with the same name in different directories
        // compare as 0. This bare comparator throws NullPointerException on null, while INSTANCE
        // sorts nulls last.
        return nameComparator.compare(f1.getName(), f2.getName());
    }
}
