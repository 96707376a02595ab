/*
 * Checks the ArgumentType enum in three ways. Text must convert to Long, Double, Boolean, the same
 * String, or a primitive or String array split on a delimiter. Bad text must raise
 * ConversionException. Each constant must map to and from its XML name.
 */
package org.cyrelin.workflow.xml2.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.apache.commons.beanutils.ConversionException;
import org.junit.Test;

public class ArgumentTypeTest
{
    @Test
    public void convertsScalarsAndLists()
    {
        // INTEGER gives a Long, not an Integer, and the one-argument convert behaves the same for
        // scalars.
        assertEquals(42L, ArgumentType.INTEGER.convert("42", null));
        assertEquals(7L, ArgumentType.INTEGER.convert("7"));
        assertEquals(2.5, ArgumentType.FLOAT.convert("2.5", null));
        assertEquals(Boolean.FALSE, ArgumentType.BOOLEAN.convert("false", null));
        String text = "a b";
        // STRING returns the very same object and does not split on the delimiter.
        assertSame(text, ArgumentType.STRING.convert(text, ","));
        // A given delimiter replaces the comma, so ";" splits 1;2;3.
        assertArrayEquals(new long[] { 1, 2, 3 }, (long[]) ArgumentType.INTEGER_LIST.convert("1;2;3", ";"));
        // A null or empty delimiter falls back to a comma, as with 1.5,2 and true,false.
        assertArrayEquals(new double[] { 1.5, 2 }, (double[]) ArgumentType.FLOAT_LIST.convert("1.5,2", null), 0);
        assertArrayEquals(new boolean[] { true, false },
                          (boolean[]) ArgumentType.BOOLEAN_LIST.convert("true,false", ""));
        // Empty items are kept: a,,b gives three strings, the middle one empty. Null text gives
        // null rather than an empty array.
        assertArrayEquals(new String[] { "a", "", "b" }, (String[]) ArgumentType.STRING_LIST.convert("a,,b", null));
        assertNull(ArgumentType.STRING_LIST.convert(null, ","));
    }

    @Test
    public void aBadValueRaisesConversionException()
    {
        assertThrows(ConversionException.class, () -> ArgumentType.INTEGER.convert("x", null));
        // A decimal is not an integer, so 1.5 fails rather than being truncated.
        assertThrows(ConversionException.class, () -> ArgumentType.INTEGER.convert("1.5"));
        assertThrows(ConversionException.class, () -> ArgumentType.FLOAT.convert("abc", null));
        assertThrows(ConversionException.class, () -> ArgumentType.BOOLEAN.convert("maybe", null));
        // One bad item fails the whole list.
        assertThrows(ConversionException.class, () -> ArgumentType.INTEGER_LIST.convert("1,x", ","));
    }

    @Test
    public void xmlNamesMapBackAndAnUnknownOneIsRejected()
    {
        for (ArgumentType t : ArgumentType.values())
        {
            // value() and fromValue are inverses for every constant, and isList is true exactly
            // for the names ending in _LIST.
            assertSame(t, ArgumentType.fromValue(t.value()));
            assertEquals(t.name(), t.name().endsWith("_LIST"), t.isList());
        }
        // fromValue takes the XML name, not the constant name, so "INTEGER" is refused.
        assertThrows(IllegalArgumentException.class, () -> ArgumentType.fromValue("INTEGER"));
    }
}
