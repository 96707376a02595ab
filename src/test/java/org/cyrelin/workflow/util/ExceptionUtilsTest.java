/*
 * Checks that ExceptionUtils.innermostThrowable follows the chain of causes down to the deepest
 * throwable (two levels here) and returns a throwable that has no cause as it is.
 */
package org.cyrelin.workflow.util;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ExceptionUtilsTest
{
    @Test
    public void findsTheInnermostCauseOrTheThrowableItself()
    {
        Exception root = new IllegalStateException("root");
        assertSame(root, ExceptionUtils.innermostThrowable(new RuntimeException(new Exception(root))));
        assertSame(root, ExceptionUtils.innermostThrowable(root));
    }
}
