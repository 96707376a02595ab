/*
 * Checks IORequired.isRequired: MUST meets a minimum of MUST or OPTIONAL, but OPTIONAL meets only
 * OPTIONAL, so a level counts when it is at least as strict as its argument.
 */
package org.cyrelin.workflow.xml2.enumerations;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IORequiredTest
{
    @Test
    public void aLevelIsRequiredWhenAtLeastAsStrictAsTheMinimum()
    {
        assertTrue(IORequired.MUST.isRequired(IORequired.MUST));
        assertTrue(IORequired.MUST.isRequired(IORequired.OPTIONAL));
        assertTrue(IORequired.OPTIONAL.isRequired(IORequired.OPTIONAL));
        assertFalse(IORequired.OPTIONAL.isRequired(IORequired.MUST));
    }
}
