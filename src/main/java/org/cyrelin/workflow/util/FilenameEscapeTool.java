package org.cyrelin.workflow.util;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.xml2.enumerations.FileSystemFriendlyCaseConvert;

/**
 * Simple tool for escaping names into filenames or parts of filenames 
 * for shorthand writing to the filesystem.
 */
public class FilenameEscapeTool
{
    /** Offset between upper and lower case ASCII letters */
    private static final char CASE_SHIFT = ' ';
    
    /** Default set of characters permitted in escaped names. */
    public static final String DEFAULT_PRINTABLE =
          "_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnoqprstuvwxyz0123456789";
    
    /** Shared instance using the default characters and no case conversion. */
    public static final FilenameEscapeTool INSTANCE = new FilenameEscapeTool();
    
    /** 
     * Shared instance using the default characters, all characters
     * converted to uppercase. 
     */
    public static final FilenameEscapeTool UPPERCASE_INSTANCE = new FilenameEscapeTool(
                                                      FileSystemFriendlyCaseConvert.TO_UPPER);
    
    /** The characters we are allowed to print */
    private String printableChars = DEFAULT_PRINTABLE;
    /** 
     * The case conversion to apply to the case of characters in the 
     * printable range.
     */
    private FileSystemFriendlyCaseConvert caseConvert = FileSystemFriendlyCaseConvert.SAME;
    /** Whether non-printable characters are retained as '_' or omitted */
    private boolean unprintableAsUnderscore = false;
    /** Used to store whether a given character is acceptable or not.  */
    long[] acceptFlags;

    /**
     * Just uses the {@link FilenameEscapeTool#DEFAULT_PRINTABLE default list
     * of valid characters} and converts nothing.
     */
    public FilenameEscapeTool()
    {
        this(DEFAULT_PRINTABLE, FileSystemFriendlyCaseConvert.SAME, false);
    }
    
    /**
     * Uses the default printable characters with the given case conversion. Characters outside the
     * set are dropped.
     */
    public FilenameEscapeTool(FileSystemFriendlyCaseConvert caseConvert)
    {
        this(DEFAULT_PRINTABLE, caseConvert, false);
    }

    /**
     * Just uses the {@link FilenameEscapeTool#DEFAULT_PRINTABLE default list
     * of valid characters} with the given settings.
     * @param caseConvert the case conversion to apply
     * @param unprintableAsUnderscore whether unprintable characters become '_'
     */
    public FilenameEscapeTool(FileSystemFriendlyCaseConvert caseConvert,
                              boolean unprintableAsUnderscore)
    {
        this(DEFAULT_PRINTABLE, caseConvert, unprintableAsUnderscore);
    }

    /**
     * Uses the given printable characters and keeps their case. Characters outside the set are
     * dropped.
     */
    public FilenameEscapeTool(String printable)
    {
        this(printable, FileSystemFriendlyCaseConvert.SAME, false);
    }
    
    public FilenameEscapeTool(String printable, FileSystemFriendlyCaseConvert caseConvert)
    {
        this(printable, caseConvert, false);
    }
    
    public FilenameEscapeTool(String printable, FileSystemFriendlyCaseConvert caseConvert,
                              boolean unprintableAsUnderscore)
    {
        // A null conversion means no conversion.
        if (caseConvert == null) caseConvert = FileSystemFriendlyCaseConvert.SAME;
        this.printableChars = printable;
        this.caseConvert = caseConvert;
        this.unprintableAsUnderscore = unprintableAsUnderscore;
        // Two 64 bit words cover the whole ASCII range (0-127).
        acceptFlags = new long[2];
        // Every printable character must be below 128, because only two 64-bit words are
        // allocated. Order and duplicates in printable make no difference.
        for (int index = printable.length() - 1; index >= 0; --index)
        {
            setAcceptable(printable.charAt(index));
        }
    }

    /**
     * Escapes a string so that it can be used as part of a filename in 
     * a filesystem.  
     * 
     * <p>Spaces/whitespace characters are replaced with a '_' character.  
     * Other unescaped characters are dealt with based on whether it is 
     * permitted to retain them and what the printable range of characters
     * is set to be.
     *  
     * @param theString the string to escape/format, may be <tt>null</tt> or empty.
     * @return <tt>null</tt> if the input string was <tt>null</tt>, empty or
     * contained whitespace only, otherwise the string with any unwanted
     * characters substituted for suitable alternatives.
     */
    public String escapeForFilename(String theString)
    {
        // Trimming first removes leading and trailing whitespace instead of turning it into '_',
        // e.g. "  my file " gives "my_file".
        theString = StringUtils.trimToNull(theString);
        // Null, empty and all-whitespace input give null. Input whose characters are all dropped
        // gives an empty string, e.g. "..." with the default set.
        if (theString == null) return null;
        
        int length = theString.length();
        StringBuilder replacement = new StringBuilder(length * 2);
        
        for (int i = 0; i < length; i++)
        {
            char c = theString.charAt(i);
            // DEL and everything above it is never acceptable, whatever printable holds.
            if (c < 0x7F) // below DEL
            {
                if (isWhitespace(c))
                {
                    // Whitespace always becomes '_', even when unprintableAsUnderscore is false
                    // and '_' is not in the printable set.
                    replacement.append('_');
                }
                else if (isAcceptable(c))
                {
                    // Case conversion applies only to accepted characters.
                    replacement.append(convertCase(c));
                }
                else if (unprintableAsUnderscore)
                {
                    // Example: "a.b c" gives "ab_c" by default and "a_b_c" with
                    // unprintableAsUnderscore.
                    replacement.append('_');
                }
            }
            else if (unprintableAsUnderscore)
            {
                replacement.append('_');
            }
        }
        
        return replacement.toString();
    }
    
    /**
     * Simply a property getter for the filter's set of printable characters.
     * 
     * @return the complete list of valid, printable characters
     */
    public String getPrintableChars()
    {
        return printableChars;
    }

    /**
     * Simply a property getter for the filter's case conversion setting.
     * 
     * @return the {@link FileSystemFriendlyCaseConvert case conversion}, 
     * or {@link FileSystemFriendlyCaseConvert#SAME}.
     */
    public FileSystemFriendlyCaseConvert getCaseConvert()
    {
        return caseConvert;
    }


    /**
     * Simply a property getter for the filter's setting regarding whether
     * unacceptable characters are given underscore replacements.
     * 
     * @return <tt>true</tt> if characters outside the printable set are
     * replaced with '_', <tt>false</tt> if they are omitted.
     */
    public boolean isUnprintableAsUnderscore()
    {
        return unprintableAsUnderscore;
    }

    /**
     * Looks c up in acceptFlags, e.g. 'A' (65) is word 1, bit 1 and '0' (48) is word 0, bit 48.
     */
    private boolean isAcceptable(char c)
    {
        // Characters of 128 and above would index past the two words, and DEL is refused as well.
        if (c >= 0x7F) return false;
        // Get the equivalent of 'c/64'
        int word = c >> 6;
        // This is 'c mod 64' -- same thing really.
        int bit = c & 0x3F;
        // And so...
        return (acceptFlags[word] & (1L << bit)) != 0;
    }
    
    /** Sets the accept bit for a given character. */
    private void setAcceptable(char c)
    {
        // Get the equivalent of 'c/64'
        int word = c >> 6;
        // This is 'c mod 64' -- same thing really.
        int bit = c & 0x3F;
        // And so...
        acceptFlags[word] |= 1L << bit;
    }
    
    /**
     * Only space, tab, newline and carriage return count. Other control characters are handled
     * like any other unaccepted character.
     */
    private boolean isWhitespace(char c)
    {
        switch (c)
        {
            case ' ':
            case '\t':
            case '\n':
            case '\r':
                return true;
                
            default:
                return false;
        }
    }
    
    /**
     * Only ASCII letters are shifted. TO_LOWER and TO_UPPER exclude each other, so at most one
     * shift applies.
     */
    private char convertCase(char c)
    {
        // Conversion to lower case if case needs converting
        if (c >= 'A' && c <= 'Z' && 
                caseConvert == FileSystemFriendlyCaseConvert.TO_LOWER)
        {
            // 'A' (65) plus 32 is 'a' (97).
            c += CASE_SHIFT;
        }
        // Conversion to upper case if case needs converting
        if (c >= 'a' && c <= 'z' &&
                caseConvert == FileSystemFriendlyCaseConvert.TO_UPPER)
        {
            c -= CASE_SHIFT;
        }
        return c;
    }
}
