/*
 * Unit tests of PipelineConfig: formatting ${name} references against set variables and ${@name}
 * references, inserting values that hold replacement characters, and keeping a clone independent
 * of its source.
 */
package org.cyrelin.workflow;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PipelineConfigTest
{
    @Test
    public void formatsConfigVariablesAndEnvironmentReferences()
    {
        PipelineConfig config = new PipelineConfig();
        config.setVariable("dir", "/data");
        config.setVariable("run.no-1", 7L);
        System.setProperty("cyrelin.test.prop", "fromProperty");
        // A property named PATH is also set, yet the expected text uses the environment's PATH, so
        // an environment variable must win over a property with the same name.
        System.setProperty("PATH", "notTheEnvironment");
        try
        {
            // Unknown names, plain or with @, stay as written; names may hold dots and dashes, and
            // the Long 7 prints as 7.
            assertEquals("/data/f7.txt fromProperty " + System.getenv("PATH") + " ${missing} ${@cyrelin.none}",
                         config.formatString("${dir}/f${run.no-1}.txt ${@cyrelin.test.prop} ${@PATH}"
                                             + " ${missing} ${@cyrelin.none}"));
        }
        finally
        {
            System.clearProperty("cyrelin.test.prop");
            System.clearProperty("PATH");
        }
    }

    @Test
    public void valuesWithReplacementCharactersAreInsertedAsTheyAre()
    {
        PipelineConfig config = new PipelineConfig();
        config.setVariable("price", "$1\\x ${dir}");
        config.setVariable("dir", "/data");
        // The value keeps $1, the backslash and ${dir} literally, so values are neither treated as
        // regex replacement text nor formatted a second time.
        assertEquals("cost $1\\x ${dir}", config.formatString("cost ${price}"));
    }

    @Test
    public void aCloneChangesWithoutTouchingItsSource()
    {
        PipelineConfig source = new PipelineConfig();
        source.setVariable("a", "1");
        source.setVariable("b", "2");
        PipelineConfig copy = source.clone();
        copy.setVariable("a", "changed");
        copy.removeVariable("b");
        assertEquals("1 2", source.formatString("${a} ${b}"));
        assertEquals("changed ${b}", copy.formatString("${a} ${b}"));
    }
}
