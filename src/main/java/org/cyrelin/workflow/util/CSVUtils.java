package org.cyrelin.workflow.util;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.lang.reflect.Field;

/**
 * Utilities class to patch up OpenCSV.  This replaces the internally held
 * buffered reader of a CSV reader with one supplied by the caller.
 */
public abstract class CSVUtils 
{
    
    /**
     * Sets the given buffered reader as the internal reader of the
     * <tt>CSVReader</tt>.  The field is not accessible, so this is done
     * through reflection.
     * 
     * @param myReader the buffered reader to be used in this class.
     * @param csvReader the <tt>OpenCSVReader</tt> to try to fix.
     */
    public static void fixCSVReader(BufferedReader myReader, CSVReader csvReader)
    {
        // Both arguments are checked before any reflection, so a null is never written into the
        // reader.
        if (myReader == null) throw new IllegalArgumentException("Buffered reader cannot be null");
        if (csvReader == null) throw new IllegalArgumentException("CSV reader cannot be null");
        try
        {
            // This depends on CSVReader declaring a field named "br". If it has none, the catch
            // below leaves csvReader unchanged.
            Field readerField = CSVReader.class.getDeclaredField("br");
            // Runs only when assertions are enabled.
            assert(readerField.getType().isAssignableFrom(myReader.getClass()));
            // The field is private, so access checks must be lifted before it can be written.
            readerField.setAccessible(true);
            readerField.set(csvReader, myReader);
        }
        catch (NoSuchFieldException nsfe) {}
        catch (SecurityException se) {}
        catch (IllegalAccessException iae) {}
        // either the field isn't there or a security exception means we probably 
        // can't do anything at all.  Might as well just continue.
    }
}
