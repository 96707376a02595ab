/*
 * Runs a one-task pipeline whose command touches chosen files and whose one output matches every
 * .out file in the pipeline folder. The pipeline has a specialisation set of two active
 * specialisations and one inactive. The exit code and the printed report show whether the number
 * of matching files fits the count demanded for the active specialisations.
 */
package org.cyrelin.workflow.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.cyrelin.workflow.PipelineFixture;
import org.junit.Test;

/**
 * A pipeline with a specialisation set checks each output once per active specialisation.
 */
public class SpecialisationSetTest extends PipelineFixture
{
    /**
     * Runs a pipeline of three specialisations, two active, whose task writes the given files.
     */
    private int runWriting(String plurality, String expectedNumber, String... files) throws IOException
    {
        // The files argument goes straight to touch, so each listed path becomes one .out file
        // matched by the wildcard.
        commandLine("write", "touch ${files}", "<argument name='files'/><output name='out' plurality='" + plurality + "'/>");
        // c is inactive, so only a and b count toward the expected files.
        write("pipeline.xml", "<pipeline name='spec'><specialisationSet name='samples'>"
            + "<specialisation name='a'/><specialisation name='b'/><specialisation name='c' active='false'/>"
            + "</specialisationSet>" + task("writer", "write", "<arg name='files'>" + String.join(" ", files)
            + "</arg><output name='out'" + expectedNumber + "><file pattern='wildcard'>${dir}/*.out</file></output>")
            + "</pipeline>");
        return start(dir + "/pipeline.xml", "dir=" + dir);
    }

    @Test
    public void oneOutputFilePerActiveSpecialisationSucceeds() throws Exception
    {
        // Two files, one each for a and b, satisfy a single output.
        assertEquals(printed, 0, runWriting("single", "", "${dir}/a.out", "${dir}/b.out"));
    }

    @Test
    public void oneFileTooFewFailsNamingTheOutputAsIncorrect() throws Exception
    {
        // One file for two active specialisations fails.
        assertEquals(1, runWriting("single", "", "${dir}/a.out"));
        assertTrue(printed, printed.contains("incorrect outputs [out]"));
    }

    @Test
    public void expectedNumberCountsForEachActiveSpecialisation() throws Exception
    {
        // Two per active specialisation means four files, so two alone fail and four succeed.
        assertEquals(1, runWriting("multiple", " expectedNumber='2'", "${dir}/a1.out", "${dir}/a2.out"));
        assertTrue(printed, printed.contains("incorrect outputs [out]"));
        assertEquals(printed, 0, runWriting("multiple", " expectedNumber='2'",
                                            "${dir}/a1.out", "${dir}/a2.out", "${dir}/b1.out", "${dir}/b2.out"));
    }
}
