package org.cyrelin.workflow;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * How the variables of a run are expanded and copied.
 */
public class PipelineConfigTest
{
    /**
     * A variable with no value stays as written, for the monitor to expand later.
     */
    @Test
    public void formatStringExpandsVariablesAndProperties()
    {
        PipelineConfig config = new PipelineConfig();
        config.setVariable("dir", "/d$1");
        System.setProperty("workflow.test", "p");
        try
        {
            assertEquals("/d$1/p/${in}", config.formatString("${dir}/${@workflow.test}/${in}"));
        }
        finally
        {
            System.clearProperty("workflow.test");
        }
    }

    @Test
    public void cloneChangesWithoutTouchingItsSource()
    {
        PipelineConfig config = new PipelineConfig();
        config.setVariable("n", "1");
        PipelineConfig copy = config.clone();
        copy.setVariable("n", "2");
        assertEquals("1 2", config.formatString("${n}") + " " + copy.formatString("${n}"));
    }
}
