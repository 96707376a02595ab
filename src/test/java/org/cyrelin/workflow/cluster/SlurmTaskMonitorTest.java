/*
 * Drives SlurmTaskMonitor directly, without submitting jobs, to check two of its rules. One is how
 * many polls a job that ended without output files gets before it is given up. The other is how
 * much memory the job reserves and hands the JVM. Each test gets a fresh slurm Spring context,
 * closed afterwards. The monitor helper writes a one-task pipeline and sets a monitor up for it.
 * submittedMonitor then takes that monitor through the submission steps by hand and marks it
 * running with the job id of the shared COMPLETED result.
 */
package org.cyrelin.workflow.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.PipelineLoader;
import org.cyrelin.workflow.execution.ExecutionStatus;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.util.ApplicationContextFactory;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * The rules a Slurm job's monitor decides by: the grace polls given to a job
 * that ended without output files, and the memory it reserves.
 */
public class SlurmTaskMonitorTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AbstractApplicationContext context;

    /**
     * The one result every poll reports: job 7, exit code 0, state COMPLETED; submittedMonitor
     * gives each monitor this same job id.
     */
    private final JobResult ended = new JobResult("7", 0, "COMPLETED");

    @Before
    public void createContext()
    {
        context = ApplicationContextFactory.createApplicationContext("slurm");
    }

    @After
    public void closeContext()
    {
        context.close();
    }

    @Test
    public void jobWithoutOutputFilesIsPolledAgainUntilTheGracePollsRunOut() throws Exception
    {
        SlurmTaskMonitor monitor = submittedMonitor(2);
        // With two grace polls, the first two COMPLETED reports return false and the third ends
        // the job.
        assertFalse(monitor.jobCompleted(ended));
        assertFalse(monitor.jobCompleted(ended));
        assertTrue(monitor.jobCompleted(ended));
        // Running out of grace polls still leaves the monitor COMPLETE, with a failure saying the
        // final state cannot be determined.
        assertEquals(ExecutionStatus.COMPLETE, monitor.getStatus());
        assertTrue(monitor.getFailure().getMessage(),
                   monitor.getFailure().getMessage().contains("cannot determine the final job state"));
        assertFalse(monitor.hasDoneAnyWork());

        // A file that appears during the grace polls decides the outcome.
        SlurmTaskMonitor late = submittedMonitor(2);
        assertFalse(late.jobCompleted(ended));
        File shellFile = late.getShellFile();
        // An .err file next to the shell script, with the same base name, is enough for the next
        // poll to count the job as successful and as having done work.
        assertTrue(new File(shellFile.getParentFile(), FilenameUtils.getBaseName(shellFile.getName()) + ".err").createNewFile());
        assertTrue(late.jobCompleted(ended));
        assertTrue(late.isSuccessful());
        assertTrue(late.hasDoneAnyWork());

        // A killed job keeps its failed outcome, whatever its files say later.
        SlurmTaskMonitor killed = submittedMonitor(2);
        killed.killed();
        shellFile = killed.getShellFile();
        assertTrue(new File(shellFile.getParentFile(), FilenameUtils.getBaseName(shellFile.getName()) + ".err").createNewFile());
        // The return value is ignored; only the outcome after killed() is checked.
        killed.jobCompleted(ended);
        assertEquals(TaskMonitor.TestForSuccessResult.FAILURE, killed.testForSuccess());
    }

    @Test
    public void externalJavaReservesItsHeapPlusTheJvmOverhead() throws Exception
    {
        SlurmTaskMonitor small = monitor("externalJava", "100m");
        // 100m is 102400 KB of heap; the reservation adds the 100000 KB JVM overhead to make
        // 202400.
        assertMemory(small, 202400, "-Xms100m -Xmx100m");
        // 204800 KB is under three overheads, so the overhead is added again.
        small.increaseMemory();
        assertMemory(small, 304800, "-Xms200m -Xmx200m");

        SlurmTaskMonitor large = monitor("externalJava", "250000k");
        // 250000 KB plus 100000 KB gives 350000 reserved; the heap rounds up to whole megabytes,
        // 250000 / 1024 ≈ 244.1 giving 245.
        assertMemory(large, 350000, "-Xms245m -Xmx245m");
        // From 500000 KB the reservation holds the overhead, and the heap gives it up.
        large.increaseMemory();
        // The doubled 500000 KB reservation now holds the overhead, leaving (500000 − 100000) /
        // 1024 ≈ 390.6, rounded up to 391.
        assertMemory(large, 500000, "-Xms391m -Xmx391m");

        // A command-line task reserves exactly its memory, 100m as 102400 KB, with no overhead.
        assertEquals(102400, monitor("commandLine", "100m").getMemoryToReserve());
    }

    private void assertMemory(SlurmTaskMonitor monitor, long reserved, String jvmArguments)
    {
        assertEquals(reserved, monitor.getMemoryToReserve());
        // Reads the -Xms and -Xmx values back through the configuration variable that this call
        // fills in.
        monitor.setJvmMemoryRequirements();
        assertEquals(jvmArguments, monitor.getConfiguration().formatString("${jvmMemoryArguments}"));
    }

    /**
     * @return a monitor, given that many grace polls, whose job was submitted
     *         and has written no files.
     */
    private SlurmTaskMonitor submittedMonitor(int graceIterations) throws Exception
    {
        SlurmTaskMonitor monitor = monitor("commandLine", null);
        monitor.setNumberOfGraceIterations(graceIterations);
        // Each step before submission is called by hand; writeShellFile gives getShellFile a real
        // file whose directory the tests later write .err files into.
        monitor.initialiseForRun();
        monitor.createCommandLine();
        monitor.writeShellFile();
        // Resetting the output and error files makes the job look as if it wrote nothing, so only
        // files a test creates afterwards count.
        monitor.resetOutputFile();
        monitor.resetErrorFile();
        // Gives the monitor the job id of ended and marks it running, as after a real submission.
        monitor.setJobId(ended.getJobId());
        monitor.setStatus(ExecutionStatus.RUNNING);
        return monitor;
    }

    private SlurmTaskMonitor monitor(String programType, String memory) throws Exception
    {
        FileUtils.writeStringToFile(new File(folder.getRoot(), "t.xml"),
                "<taskDescriptor name=\"t\"><program type=\"" + programType + "\" shell=\"bash\">"
              + "<executable>true</executable></program></taskDescriptor>", StandardCharsets.UTF_8);
        File pipeline = new File(folder.getRoot(), "p.xml");
        // Every call rewrites t.xml and p.xml, and the memory attribute is written only when
        // given; monitors made earlier keep the task they already loaded.
        FileUtils.writeStringToFile(pipeline, "<pipeline name=\"p\"><task name=\"t\" type=\"t\""
              + (memory == null ? "" : " memory=\"" + memory + "\"") + "/></pipeline>", StandardCharsets.UTF_8);
        PipelineConfig config = new PipelineConfig();
        config.setPipelineFile(pipeline.getPath());
        Task task = context.getBean(PipelineLoader.class).loadPipeline(config).getTasks().get(0);
        SlurmTaskMonitor monitor = new SlurmTaskMonitor();
        monitor.setup(config, task);
        return monitor;
    }
}
