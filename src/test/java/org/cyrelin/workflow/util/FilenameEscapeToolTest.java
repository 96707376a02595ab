/*
 * Checks how FilenameEscapeTool turns text into a file name: trimming, separators and some
 * punctuation, characters that are not plain ASCII, optional case change, and a null result for
 * blank or null input.
 */
package org.cyrelin.workflow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.cyrelin.workflow.xml2.enumerations.FileSystemFriendlyCaseConvert;
import org.junit.Test;

public class FilenameEscapeToolTest
{
    @Test
    public void escapesANameForAFilename()
    {
        // Outer whitespace is trimmed, inner space and tab become underscores, and the dot and
        // hyphen are dropped.
        assertEquals("my_file_v2txt", FilenameEscapeTool.INSTANCE.escapeForFilename("  my file\tv2.txt "));
        assertEquals("A_BC", FilenameEscapeTool.UPPERCASE_INSTANCE.escapeForFilename("a b-c"));
    }

    @Test
    public void caseConversionAndUnprintableCharacters()
    {
        // With TO_LOWER the letters are lower-cased and the newline becomes an underscore.
        assertEquals("abc_1", new FilenameEscapeTool(FileSystemFriendlyCaseConvert.TO_LOWER)
                                   .escapeForFilename("AbC\n1"));
        // With the extra true flag, the dot, space, é and DEL each become an underscore instead of
        // being dropped.
        assertEquals("a_b_c__", new FilenameEscapeTool(FileSystemFriendlyCaseConvert.SAME, true)
                                   .escapeForFilename("a.b c\u00e9\u007f"));
        // With the default instance, é and DEL are removed entirely.
        assertEquals("ab", FilenameEscapeTool.INSTANCE.escapeForFilename("a\u00e9\u007fb"));
        assertEquals("A.A_", new FilenameEscapeTool("a.", FileSystemFriendlyCaseConvert.TO_UPPER)
                                   .escapeForFilename("a.ab c"));
        // Input made only of dots gives an empty string, while input that is blank once trimmed
        // gives null.
        assertEquals("", FilenameEscapeTool.INSTANCE.escapeForFilename("..."));
        assertNull(FilenameEscapeTool.INSTANCE.escapeForFilename(" \t "));
        assertNull(FilenameEscapeTool.INSTANCE.escapeForFilename(null));
    }
}
