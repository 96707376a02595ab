package org.cyrelin.workflow.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.cyrelin.workflow.PipelineRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A pipeline with a specialisation set checks each output once per active specialisation.
 */
public class SpecialisationSetTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String printed;

    /**
     * Runs a pipeline of three specialisations, two active, whose task writes the given files.
     */
    private int run(String plurality, String expectedNumber, String... files) throws Exception
    {
        File dir = folder.getRoot();
        Files.writeString(new File(dir, "write.xml").toPath(),
            "<taskDescriptor name='write'><program type='commandLine'><executable>touch ${files}</executable></program>"
            + "<argument name='files'/><output name='out' plurality='" + plurality + "'/></taskDescriptor>");
        Files.writeString(new File(dir, "pipeline.xml").toPath(),
            "<pipeline name='spec'><specialisationSet name='samples'>"
            + "<specialisation name='a'/><specialisation name='b'/><specialisation name='c' active='false'/>"
            + "</specialisationSet><task name='writer' type='write'><arg name='files'>" + String.join(" ", files)
            + "</arg><output name='out'" + expectedNumber + "><file pattern='wildcard'>${dir}/*.out</file></output>"
            + "</task></pipeline>");
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            return PipelineRunner.run(new String[] {new File(dir, "pipeline.xml").getPath(), "dir=" + dir});
        }
        finally
        {
            System.setOut(out);
            printed = buffer.toString();
        }
    }

    @Test
    public void oneOutputFilePerActiveSpecialisationSucceeds() throws Exception
    {
        assertEquals(printed, 0, run("single", "", "${dir}/a.out", "${dir}/b.out"));
    }

    @Test
    public void oneFileTooFewFailsNamingTheOutputAsIncorrect() throws Exception
    {
        assertEquals(1, run("single", "", "${dir}/a.out"));
        assertTrue(printed, printed.contains("incorrect outputs [out]"));
    }

    @Test
    public void expectedNumberCountsForEachActiveSpecialisation() throws Exception
    {
        assertEquals(1, run("multiple", " expectedNumber='2'", "${dir}/a1.out", "${dir}/a2.out"));
        assertTrue(printed, printed.contains("incorrect outputs [out]"));
        assertEquals(printed, 0, run("multiple", " expectedNumber='2'",
                                     "${dir}/a1.out", "${dir}/a2.out", "${dir}/b1.out", "${dir}/b2.out"));
    }
}
