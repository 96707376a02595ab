/*
 * End-to-end tests that write task descriptors and pipelines into the fixture's temporary folder,
 * run them as a user would, and check the exit code, the printed text and the files. Command line
 * tasks run under bash; Touch runs in this JVM, sets a static flag and writes its injected
 * runner's execution mode. The cases cover argument flag forms, wildcard and temporary files,
 * missing inputs and outputs, failing processes, external Java, absent descriptors, multiple
 * matches and bad starts.
 */
package org.cyrelin.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.execution.TaskRunner;
import org.cyrelin.workflow.tasks.AbstractJavaTask;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs pipelines of command line and Java tasks on this machine, as a user starts them.
 */
public class PipelineRunnerTest extends PipelineFixture
{
    /** Set when {@link Touch} runs, which it can only do in this JVM. */
    static volatile boolean touched;

    /**
     * A Java task that writes the mode of the task runner it was given to the
     * file its argument names.
     */
    public static class Touch extends AbstractJavaTask
    {
        /**
         * Injected by Spring; the test reads its execution mode back from the file, so a task
         * built without the context would fail here.
         */
        @Autowired
        private TaskRunner taskRunner;

        @Override
        public void execute(TaskMonitor taskMonitor) throws Throwable
        {
            touched = true;
            FileUtils.writeStringToFile(new File((String) taskMonitor.getArgument("file")),
                                        taskRunner.getExecutionMode(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void secondTaskReadsFirstTasksOutput() throws IOException
    {
        write("a.in", "");
        write("b.in", "");
        // The executable echoes every argument and the input and output references into the
        // output, so the second task's file shows how each one was expanded.
        commandLine("first", "echo ${tag} ${mark} ${nums} ${opt} ${in} ${out} > ${out}",
                    "<argument name=\"tag\" flag=\"-t\"/><argument name=\"mark\" flag=\"-m\" repeatFlag=\"true\"/>" +
                    "<argument name=\"nums\" type=\"integerList\" flag=\"-n\" repeatFlag=\"true\"/>" +
                    "<argument name=\"opt\" flag=\"--opt\" flagSeparator=\"=\" required=\"false\" default=\"d\"/>" +
                    "<input name=\"in\" plurality=\"multiple\" fileSeparator=\",\"/><output name=\"out\"/>");
        commandLine("second", "cat ${in} ${in} > ${out}", "<input name=\"in\"/><output name=\"out\"/>");

        // Worked case: tag gives -t x; mark, with repeatFlag, gives -m 1 -m 2; nums splits 2,3, so
        // -n appears three times; opt is not given and takes default d joined by =; the wildcard
        // input gives a.in and b.in, joined by a comma.
        assertEquals(0, run(task("one", "first", "<arg name=\"tag\">x</arg><arg name=\"mark\">1</arg><arg name=\"mark\">2</arg>" +
                                 "<arg name=\"nums\">1</arg><arg name=\"nums\">2,3</arg>" +
                                 "<input name=\"in\" ordered=\"true\"><file pattern=\"wildcard\">${dir}/*.in</file></input>" +
                                 out("one.txt")) +
                            task("two", "second", "<input name=\"in\"><file>${dir}/one.txt</file></input>" + out("two.txt"))));
        // The first task sees its output as one.txt.pipetemp, and the next assertion shows that
        // name no longer exists once the run ends.
        String line = "-t x -m 1 -m 2 -n 1 -n 2 -n 3 --opt=d " + dir + "/a.in," + dir + "/b.in " + dir + "/one.txt.pipetemp";
        // The second task cats its input twice, so the line appears two times, joined by a
        // newline.
        assertEquals(line + "\n" + line, read("two.txt"));
        assertFalse(new File(dir, "one.txt.pipetemp").exists());
        assertEquals("Pipeline p succeeded.\n", printed);
    }

    /**
     * An optional input may be missing.
     */
    @Test
    public void missingInputFailsBeforeTheTaskRuns() throws IOException
    {
        commandLine("mark", "touch ${out}", "<input name=\"in\"/><input name=\"opt\" required=\"optional\"/><output name=\"out\"/>");
        // Both inputs name a missing file, but only the required one is reported, and the task's
        // output never appears.
        assertEquals(1, run(task("t", "mark", "<input name=\"in\"><file>${dir}/none</file></input>" +
                                 "<input name=\"opt\"><file>${dir}/none</file></input>" + out("ran"))));
        assertTrue(printed, printed.contains("IncorrectInputsException [task t]: Task t: missing inputs [in]."));
        assertFalse(new File(dir, "ran").exists());
    }

    /**
     * A failed task also ends its pipeline: the task after it does not run.
     */
    @Test
    public void nonZeroExitFailsWithErrorOutput() throws IOException
    {
        commandLine("fail", "echo oops >/dev/stderr; exit 3", "");
        commandLine("mark", "touch ${out}", "<output name=\"out\"/>");
        assertEquals(1, run(task("t", "fail", "") + task("u", "mark", out("ran"))));
        // The message carries the exit code and the command's stderr, indented under the failure
        // line.
        assertTrue(printed, printed.startsWith("Pipeline p failed:\n  ProcessFailureException [task t]: " +
                                               "Task t failed. Exit code = 3.\n  Error output:\n  oops\n"));
        assertFalse(new File(dir, "ran").exists());
    }

    @Test
    public void exitZeroWithoutOutputFailsNamingIt() throws IOException
    {
        // true exits 0 without creating the output, so the failure comes from the output check and
        // not from the process.
        commandLine("idle", "true", "<output name=\"out\"/>");
        assertEquals(1, run(task("t", "idle", out("never"))));
        assertTrue(printed, printed.contains("IncorrectOutputsException [task t]: Task t: missing outputs [out]."));
    }

    @Test
    public void javaClassTaskRunsInThisJvmThroughTheContext() throws IOException
    {
        write("touch.xml", "<taskDescriptor name=\"touch\"><program type=\"javaClass\"><executable>" +
                           Touch.class.getName() + "</executable></program><argument name=\"file\"/></taskDescriptor>");
        touched = false;
        assertEquals(0, run(task("t", "touch", "<arg name=\"file\">${dir}/java.txt</arg>")));
        assertTrue(touched);
        // The task ran in this JVM, as the static flag shows, and its runner reports the mode
        // local.
        assertEquals("local", read("java.txt"));
    }

    /**
     * With no memory attribute, ${jvmMemoryArguments} is empty and the JVM takes its default heap.
     */
    @Test
    public void externalJavaTaskWithoutMemoryRunsWithDefaultHeap() throws IOException
    {
        write("Hello.java", "public class Hello { public static void main(String[] a) { System.out.println(\"hi\"); } }");
        // Launches the source file directly with the java command, which needs a JDK able to run a
        // single .java file.
        write("hello.xml", "<taskDescriptor name=\"hello\"><program type=\"externalJava\" shell=\"bash\"><executable>" +
                           "java ${jvmMemoryArguments} ${dir}/Hello.java > ${out}</executable></program>" +
                           "<output name=\"out\"/></taskDescriptor>");
        assertEquals(printed, 0, run(task("t", "hello", out("hello.txt"))));
        assertEquals("hi", read("hello.txt"));
    }

    @Test
    public void taskWithoutDescriptorFailsAsMisconfigured() throws IOException
    {
        // The type names no descriptor file in the folder, so the task cannot be run.
        assertEquals(1, run(task("t", "nosuch", "")));
        assertTrue(printed, printed.contains("Cannot run a Misconfigured Task."));
    }

    @Test
    public void severalFilesForOneInputFailOrTheFirstIsTaken() throws IOException
    {
        write("a.txt", "A");
        write("b.txt", "B");
        commandLine("copy", "cat ${in} > ${out}", "<input name=\"in\"/><output name=\"out\"/>");
        String files = "<file pattern=\"wildcard\">${dir}/*.txt</file></input>" + out("c");

        // By default two matches for one input fail the task, and the message names the count and
        // the pattern.
        assertEquals(1, run(task("t", "copy", "<input name=\"in\">" + files)));
        assertTrue(printed, printed.contains("MultipleFileMatchException [task t]: 2 files match [" + dir +
                                             "/*.txt] for input in of task 't'."));
        // With anyFileOk and ordered set, the run succeeds and copies a.txt, so c holds A.
        assertEquals(0, run(task("t", "copy", "<input name=\"in\" anyFileOk=\"true\" ordered=\"true\">" + files)));
        assertEquals("A", read("c"));
    }

    @Test
    public void badStartExitsOne() throws IOException
    {
        // Both an option given with no value and a pipeline file that does not exist end with exit
        // code 1.
        assertEquals(1, start("--mode"));
        assertEquals(1, start(dir + "/none.xml"));
        // Each start replaces printed, so this checks the output of the second start only.
        assertTrue(printed, printed.startsWith("Pipeline " + dir + "/none.xml failed:"));
    }
}
