/*
 * Checks the status sequence of a single TaskMonitor and of a MonitorSet, and which failure a
 * failed monitor keeps. Plain monitors are anonymous subclasses whose execute records the status
 * seen while running and may throw a given exception. They are set up with a bare Task built in
 * place. The monitor set runs one Java task, Gate, which blocks on a static latch, so the test can
 * see the set still RUNNING before releasing it.
 */
package org.cyrelin.workflow.execution;

import static org.cyrelin.workflow.execution.ExecutionStatus.COMPLETE;
import static org.cyrelin.workflow.execution.ExecutionStatus.NEW;
import static org.cyrelin.workflow.execution.ExecutionStatus.PREPARED;
import static org.cyrelin.workflow.execution.ExecutionStatus.READY;
import static org.cyrelin.workflow.execution.ExecutionStatus.RUNNING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.tasks.AbstractJavaTask;
import org.cyrelin.workflow.util.ApplicationContextFactory;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;
import org.junit.Test;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * The status a task monitor and a monitor set go through, and what a failure leaves.
 */
public class MonitorStatusTest
{
    /**
     * A single-use latch shared with Gate; once counted down it stays open, and only the
     * monitor-set test opens it.
     */
    private static final CountDownLatch GATE = new CountDownLatch(1);

    /** A Java task that runs until the gate opens. */
    public static class Gate extends AbstractJavaTask
    {
        @Override
        public void execute(TaskMonitor taskMonitor) throws Throwable
        {
            // Fails the task instead of hanging if the gate is not opened within 10 seconds.
            assertTrue(GATE.await(10, TimeUnit.SECONDS));
        }
    }

    private static Task task(String taskName, String className)
    {
        // The instance initialiser of an anonymous subclass sets the name field directly; the
        // descriptor is named after the task and typed as a Java class.
        Task task = new Task() {{ name = taskName; }};
        task.setDescriptor(new TaskDescriptor(taskName, ProgramType.JAVA_CLASS));
        // The monitor tests pass a null class name, since their own execute never runs a class.
        task.getDescriptor().getProgram().setExecutable(className);
        return task;
    }

    /** A monitor that records its status while it runs and then throws the failure, if any. */
    private static TaskMonitor monitor(List<ExecutionStatus> seen, Exception failure)
    {
        return new TaskMonitor()
        {
            @Override
            protected void execute() throws Exception
            {
                // Recorded from inside execute, so it shows the status during the run.
                seen.add(getStatus());
                if (failure != null)
                {
                    throw failure;
                }
            }
        };
    }

    @Test
    public void taskMonitorGoesFromNewToComplete() throws InterruptedException
    {
        List<ExecutionStatus> seen = new ArrayList<>();
        TaskMonitor monitor = monitor(seen, null);
        seen.add(monitor.getStatus());
        monitor.setup(new PipelineConfig(), task("t", null));
        seen.add(monitor.getStatus());
        // run executes on this thread; waitFor must still return once the monitor has completed.
        monitor.run();
        monitor.waitFor();
        seen.add(monitor.getStatus());
        // NEW before setup, PREPARED after it, RUNNING inside execute and COMPLETE afterwards.
        assertEquals(Arrays.asList(NEW, PREPARED, RUNNING, COMPLETE), seen);
        assertTrue(monitor.isSuccessful());
    }

    /**
     * A failing task completes too; its first failure stays unless replaced.
     */
    @Test
    public void failedTaskMonitorCompletesWithItsFailure()
    {
        Exception failure = new Exception("first");
        TaskMonitor monitor = monitor(new ArrayList<>(), failure);
        monitor.setup(new PipelineConfig(), task("t", null));
        monitor.run();
        assertEquals(COMPLETE, monitor.getStatus());
        assertFalse(monitor.isSuccessful());
        // A later fail without the replace flag keeps the first failure; passing true below
        // replaces it.
        monitor.fail(new Exception("second"));
        assertSame(failure, monitor.getFailure());
        Exception replacement = new Exception("third");
        monitor.fail(replacement, true);
        assertSame(replacement, monitor.getFailure());
    }

    /**
     * A monitor set returns from run() at once and completes when its last task has.
     */
    @Test
    public void monitorSetGoesFromNewToComplete() throws InterruptedException
    {
        try (AbstractApplicationContext context = ApplicationContextFactory.createStartupApplicationContext())
        {
            MonitorSet set = context.getBean("monitorSet", MonitorSet.class);
            Pipeline pipeline = new Pipeline() {{ name = "p"; getTasks().add(task("gate", Gate.class.getName())); }};
            assertEquals(NEW, set.getStatus());
            // Handing the set its pipeline takes it from NEW to READY.
            set.afterCreation(new PipelineConfig(), pipeline);
            assertEquals(READY, set.getStatus());
            // run returns while Gate is still blocked, so the set can be seen RUNNING.
            set.run();
            assertEquals(RUNNING, set.getStatus());
            // Opening the gate lets Gate finish; waitFor then returns once the set has completed.
            GATE.countDown();
            set.waitFor();
            assertEquals(COMPLETE, set.getStatus());
            assertTrue(set.isSuccessful());
        }
    }
}
