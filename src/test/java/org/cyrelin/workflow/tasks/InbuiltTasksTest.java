package org.cyrelin.workflow.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.cyrelin.workflow.PipelineFixture;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs pipelines with loops and inner pipelines, as a user starts them.
 */
public class InbuiltTasksTest extends PipelineFixture
{
    /** A loop over the values 1, 2 and 3 of its argument n, which its tasks read as ${n}. */
    private static final String LOOP = "<argumentLoop name=\"loop\" loopArgument=\"n\" loopvar=\"n\"><arg name=\"n\">1,2,3</arg>";

    /**
     * Holds the polling time in force before this class ran, so it can be put back afterwards.
     */
    private static int pollingTime;

    /**
     * Lets a loop that may not start all its iterations at once look for a
     * free place every 0.1 s rather than every 15 s.
     */
    @BeforeClass
    public static void pollQuickly()
    {
        pollingTime = AbstractLoopingJavaTask.defaultPollingTime;
        AbstractLoopingJavaTask.defaultPollingTime = 100;
    }

    @AfterClass
    public static void restorePollingTime()
    {
        // Restored so that test classes run later in the same JVM poll at the usual rate again.
        AbstractLoopingJavaTask.defaultPollingTime = pollingTime;
    }

    /**
     * Each iteration marks that it runs, waits and then counts the marks.
     */
    @Test
    public void foreachRunsOncePerFileAtMostTwoAtOnce() throws IOException
    {
        // e.dat does not match the \.txt pattern below, so the loop runs three times. b-c checks
        // that a hyphen is taken by [\w-].
        for (String name : new String[] {"a.txt", "b-c.txt", "d.txt", "e.dat"})
        {
            write(name, "");
        }
        // Each iteration leaves a run.<stem> marker for 0.5 s and writes how many markers exist at
        // that moment. The count is how many iterations run together.
        commandLine("busy", "touch ${dir}/run.${stem}; sleep 0.5; ls ${dir} | grep -c '^run[.]' > ${out}; rm ${dir}/run.${stem}",
                    "<output name=\"out\"/>");

        // STEM is stem upper-cased for file names, so b-c gives BC, as read below.
        assertEquals(0, run("<foreach name=\"each\" maximumIterations=\"2\">" +
                            "<input name=\"f\"><file pattern=\"regex\">${dir}/([\\w-]+)\\.txt</file></input>" +
                            "<variable name=\"stem\" group=\"1\"/><setVariable name=\"STEM\" value=\"${stem}\" fileSystemFriendly=\"upper\"/>" +
                            task("t", "busy", out("${STEM}.out")) + "</foreach>"));
        // The highest count must be exactly 2: the limit of two at once is reached and never
        // passed.
        assertEquals(2, Math.max(Integer.parseInt(read("A.out")), Math.max(Integer.parseInt(read("BC.out")),
                                                                          Integer.parseInt(read("D.out")))));
        // Exactly three outputs: e.dat produced none.
        assertEquals(3, folder.getRoot().list((d, name) -> name.endsWith(".out")).length);
    }

    @Test
    public void argumentLoopRunsOncePerValue() throws IOException
    {
        commandLine("echo", "echo ${n} > ${out}", "<output name=\"out\"/>");
        // ${n} in the output name gives one file per loop value.
        assertEquals(0, run(LOOP + task("t", "echo", out("n${n}")) + "</argumentLoop>"));
        assertEquals("1 2 3", read("n1") + " " + read("n2") + " " + read("n3"));
    }

    /**
     * The inner pipeline's task descriptor lies beside it, and its variables
     * come from the outer run.
     */
    @Test
    public void innerPipelineRunsAnotherFile() throws IOException
    {
        write("sub/inner.xml", "<pipeline name=\"in\">" + task("t", "hello", out("inner.txt")) + "</pipeline>");
        write("sub/hello.xml", "<taskDescriptor name=\"hello\"><program type=\"commandLine\"><executable>" +
                               "echo ${word} > ${out}</executable></program><output name=\"out\"/></taskDescriptor>");
        // "word=hi" is given to the outer run only, yet fills ${word} in the inner task.
        assertEquals(0, run("<innerPipeline name=\"inner\" configuration=\"${dir}/sub/inner.xml\"/>", "word=hi"));
        assertEquals("hi", read("inner.txt"));
    }

    /**
     * The other iterations still run to their end.
     */
    @Test
    public void failingIterationFailsTheLoop() throws IOException
    {
        // Every value writes its own n<value> marker, and only value 2 fails, printing to stderr.
        commandLine("check", "echo ${n} > ${dir}/n${n}; test ${n} != 2 || { echo bad ${n} >/dev/stderr; exit 1; }", "");
        assertEquals(1, run(LOOP + task("t", "check", "") + "</argumentLoop>"));
        // startsWith, so any lines after the stderr text are not checked. The loop failure nests
        // the task failure and its error output.
        assertTrue(printed, printed.startsWith("Pipeline p failed:\n" +
                                               "  SubtaskFailureException [task loop]: ArgumentLoop task loop failed\n" +
                                               "  ProcessFailureException [task t]: Task t failed. Exit code = 1.\n" +
                                               "  Error output:\n  bad 2\n"));
        // n1 and n3 exist although iteration 2 failed.
        assertEquals("1 3", read("n1") + " " + read("n3"));
    }
}
