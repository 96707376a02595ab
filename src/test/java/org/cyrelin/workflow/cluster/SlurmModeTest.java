/*
 * Runs small pipelines end to end in slurm mode through PipelineRunner. It inspects what they
 * print, the files their jobs write and the Slurm submission options logged, such as --mem and
 * --error. Helpers write task descriptors and a pipeline p.xml into a temporary folder. While the
 * runner works, run sends standard output and error into one buffer that the assertions search.
 * One test goes below the runner instead: it builds its own slurm context and a SlurmTaskMonitor
 * subclass that deletes the job script before the first submission.
 */
package org.cyrelin.workflow.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.PipelineRunner;
import org.cyrelin.workflow.assembly.PipelineLoader;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.util.ApplicationContextFactory;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * Runs pipelines in slurm mode through the stand-in Slurm commands, which the
 * build puts on the PATH.
 */
public class SlurmModeTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tasksRunAsJobsOneAfterAnother() throws Exception
    {
        // The first job writes its Slurm job id to first.txt and the second upper-cases that file,
        // so second.txt holding JOB and digits shows the second job ran on the first one's output.
        descriptor("first", "commandLine", "echo \"job $SLURM_JOB_ID\" > ${result}", "<output name=\"result\"/>");
        descriptor("second", "commandLine", "tr a-z A-Z < ${text} > ${result}", "<input name=\"text\"/><output name=\"result\"/>");
        pipeline("<task name=\"first\" type=\"first\"><output name=\"result\"><file>${dir}/first.txt</file></output></task>"
               + "<task name=\"second\" type=\"second\"><input name=\"text\"><file>${dir}/first.txt</file></input>"
               + "<output name=\"result\"><file>${dir}/second.txt</file></output></task>");
        String out = run(0);
        assertTrue(out, out.contains("Pipeline p succeeded."));
        assertTrue(read("second.txt"), read("second.txt").matches("JOB \\d+\n"));
        // A task that names no memory is submitted without --mem, so the cluster's default applies.
        assertTrue(out, out.contains(" --error=") && !out.contains("--mem="));
    }

    @Test
    public void failingJobReportsItsExitCodeAndErrorOutput() throws Exception
    {
        // The script writes to stderr and then exits 3; both the code and that stderr text must
        // reach the report.
        descriptor("fails", "commandLine", "echo 'no such sample' >&2; exit 3", "");
        pipeline("<task name=\"fails\" type=\"fails\"/>");
        String out = run(1);
        assertTrue(out, out.contains("Task fails failed. Exit code = 3."));
        assertTrue(out, out.contains("no such sample"));
    }

    @Test
    public void cancelledJobIsKilled() throws Exception
    {
        descriptor("sleeps", "commandLine", "echo $SLURM_JOB_ID > ${dir}/id; sleep 60", "");
        pipeline("<task name=\"sleeps\" type=\"sleeps\"/>");
        // The run goes on another thread because it blocks until the job ends, and this thread
        // must cancel the job meanwhile; the FutureTask carries back run's result or its assertion
        // failure.
        FutureTask<String> pipelineRun = new FutureTask<>(() -> run(1));
        new Thread(pipelineRun).start();
        File idFile = new File(folder.getRoot(), "id");
        // Polls every 100 ms for at most 200 rounds, about 20 seconds, until the id file ends in
        // echo's newline, so a half-written id is not taken as complete.
        for (int i = 0; i < 200 && !(idFile.exists() && read("id").endsWith("\n")); ++i)
        {
            Thread.sleep(100);
        }
        // scancel must exit 0 for this job id; the assertion below then expects the run to report
        // the job as killed.
        assertEquals(0, new ProcessBuilder("scancel", read("id").trim()).inheritIO().start().waitFor());
        // Waits at most 30 seconds for the cancelled run to end with exit code 1; a timeout throws
        // instead of hanging the test.
        String out = pipelineRun.get(30, TimeUnit.SECONDS);
        assertTrue(out, out.contains("JobKilledException [task sleeps]: Job killed"));
    }

    @Test
    public void jobWhoseScriptVanishedIsSubmittedAgain() throws Exception
    {
        descriptor("hello", "commandLine", "echo hello > ${result}", "<output name=\"result\"/>");
        pipeline("<task name=\"hello\" type=\"hello\"><output name=\"result\"><file>${dir}/hello.txt</file></output></task>");
        // A slurm context built by hand instead of through PipelineRunner, so the runner can be
        // given this test's own monitor subclass; it is closed in the finally below.
        AbstractApplicationContext context = ApplicationContextFactory.createApplicationContext("slurm");
        try
        {
            PipelineConfig config = new PipelineConfig();
            config.setPipelineFile(new File(folder.getRoot(), "p.xml").getPath());
            config.setVariable("dir", folder.getRoot().getPath());
            Task task = context.getBean(PipelineLoader.class).loadPipeline(config).getTasks().get(0);
            List<String> jobIds = new ArrayList<>();
            // Records the job id after each submission, so the list size counts how many times the
            // job was submitted.
            SlurmTaskMonitor monitor = new SlurmTaskMonitor()
            {
                @Override
                protected void submitToJobTracker() throws IOException, ExecutionException, InterruptedException
                {
                    // The first job finds no script, as on a file system too slow to show it.
                    if (jobIds.isEmpty())
                    {
                        // jobIds is empty only on the first call, so only the first job loses its
                        // script.
                        FileUtils.forceDelete(shellFile);
                    }
                    super.submitToJobTracker();
                    jobIds.add(getJobId());
                }
            };
            monitor.setup(config, task);
            monitor.setJobName("wf-hello");
            // execute hands the monitor to the Slurm runner; waitFor then blocks until the monitor
            // has its outcome, however many submissions that took.
            context.getBean(SlurmTaskRunner.class).execute(monitor);
            monitor.waitFor();
            assertTrue(String.valueOf(monitor.getFailure()), monitor.isSuccessful());
            // Two submissions: the first, scriptless job and the one submitted again after it.
            assertEquals(2, jobIds.size());
            assertEquals("hello\n", read("hello.txt"));
        }
        finally
        {
            context.close();
        }
    }

    @Test
    public void externalJavaOutOfMemoryRunsAgainWithMoreMemory() throws Exception
    {
        // Alloc keeps 1200 blocks of 100 << 10 = 102400 bytes, 120000 KB in all. A 100 MB heap of
        // 102400 KB cannot hold that, and the 200 MB heap is expected to. It prints 1200 / 10 =
        // 120.
        FileUtils.writeStringToFile(new File(folder.getRoot(), "Alloc.java"),
                "public class Alloc { public static void main(String[] args) {\n"
              + "    java.util.List<byte[]> blocks = new java.util.ArrayList<>();\n"
              + "    for (int i = 0; i < 1200; ++i) blocks.add(new byte[100 << 10]);\n"
              + "    System.out.println(blocks.size() / 10 + \" MB\");\n"
              + "} }\n", StandardCharsets.UTF_8);
        // The logged command lines below show ${jvmMemoryArguments} filled with -Xms and -Xmx of
        // the current heap; java runs Alloc.java straight from source.
        descriptor("alloc", "externalJava", "java ${jvmMemoryArguments} ${dir}/Alloc.java > ${result}", "<output name=\"result\"/>");
        pipeline("<task name=\"alloc\" type=\"alloc\" memory=\"100m\"><output name=\"result\"><file>${dir}/alloc.txt</file></output></task>");
        String out = run(0);
        // 102400 KB of heap, with the JVM overhead of 100000 KB on top; then twice the heap, whose
        // reservation is still under three overheads, so the overhead is added again.
        assertTrue(out, out.contains("java -Xms100m -Xmx100m ") && out.contains(" --mem=202400K "));
        assertTrue(out, out.contains("java -Xms200m -Xmx200m ") && out.contains(" --mem=304800K "));
        // The file ends up holding the line printed by the attempt with the 200 MB heap.
        assertEquals("120 MB\n", read("alloc.txt"));
    }

    private void descriptor(String type, String programType, String executable, String files) throws IOException
    {
        // The executable goes in CDATA so shell characters such as <, > and & pass through the XML
        // unchanged; the file and the descriptor both take the type's name.
        FileUtils.writeStringToFile(new File(folder.getRoot(), type + ".xml"),
                "<taskDescriptor name=\"" + type + "\"><program type=\"" + programType + "\" shell=\"bash\">"
              + "<executable><![CDATA[" + executable + "]]></executable></program>" + files + "</taskDescriptor>",
                StandardCharsets.UTF_8);
    }

    private void pipeline(String tasks) throws IOException
    {
        // Every pipeline here is named p, the name the success message in the first test quotes.
        FileUtils.writeStringToFile(new File(folder.getRoot(), "p.xml"), "<pipeline name=\"p\">" + tasks + "</pipeline>",
                                    StandardCharsets.UTF_8);
    }

    private String read(String name) throws IOException
    {
        return FileUtils.readFileToString(new File(folder.getRoot(), name), StandardCharsets.UTF_8);
    }

    /**
     * Runs the pipeline in slurm mode, checks its exit code and returns what
     * it printed and logged.
     */
    private String run(int expectedExit)
    {
        // The real streams are kept and restored in finally, so a run that throws does not leave
        // later tests printing into this buffer.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Both streams share one autoflushing PrintStream, so printed and logged lines land in one
        // text in the order written.
        PrintStream capture = new PrintStream(printed, true);
        System.setOut(capture);
        System.setErr(capture);
        int exit;
        try
        {
            // The arguments are the slurm mode option, the pipeline file, and then the dir
            // variable that the ${dir} paths in descriptors and pipeline refer to.
            exit = PipelineRunner.run(new String[] { "--mode", "slurm", new File(folder.getRoot(), "p.xml").getPath(),
                                                     "dir=" + folder.getRoot().getPath() });
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        String text = printed.toString();
        // The captured text is the failure message, so a wrong exit code shows what the run
        // printed.
        assertEquals(text, expectedExit, exit);
        return text;
    }
}
