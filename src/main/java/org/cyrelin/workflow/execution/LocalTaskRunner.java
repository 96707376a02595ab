/*
 * Runs each task on this machine: prepareTask picks and sets up a monitor by program type, and
 * execute hands the monitor to a cached pool of daemon threads. A count of running monitors,
 * guarded by this object's lock, lets waitForAllTasksToFinish block until every monitor handed
 * over has returned.
 */
package org.cyrelin.workflow.execution;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Runs every task on this machine, each on a thread of a pool.
 */
public class LocalTaskRunner implements TaskRunner
{
    @Autowired
    protected ApplicationContext applicationContext;

    /**
     * Daemon threads do not keep the JVM alive on their own; the cached pool adds a thread
     * whenever all existing ones are busy.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Monitors handed to the pool and not yet returned; read and changed only under this object's
     * lock.
     */
    private int running;

    @Override
    public String getExecutionMode()
    {
        return "local";
    }

    @Override
    public TaskMonitor prepareTask(PipelineConfig config, Task task) throws ExecutionException
    {
        TaskMonitor monitor = createMonitor(task);
        monitor.setup(config, task);
        return monitor;
    }

    /**
     * @return a monitor for the task's program type.
     */
    protected TaskMonitor createMonitor(Task task)
    {
        // Command line and external Java tasks get an external monitor; every other program type
        // runs in this JVM.
        switch (task.getDescriptor().getProgram().getType())
        {
            case COMMAND_LINE:
            case EXTERNAL_JAVA:
                return createExternalMonitor(task);
            default:
                return new JavaTaskMonitor(applicationContext.getAutowireCapableBeanFactory());
        }
    }

    /**
     * @return a monitor for a command line or external Java task.
     */
    protected ExternalTaskMonitor createExternalMonitor(Task task)
    {
        return new ExternalTaskMonitor();
    }

    @Override
    public TaskMonitor runTask(PipelineConfig config, Task task) throws ExecutionException
    {
        TaskMonitor monitor = prepareTask(config, task);
        execute(monitor);
        return monitor;
    }

    @Override
    public void execute(TaskMonitor monitor) throws ExecutionException
    {
        synchronized (this)
        {
            // Counted before submission, so a wait begun right after execute returns cannot miss
            // this task.
            ++running;
        }
        executor.execute(() -> {
            try
            {
                monitor.run();
            }
            finally
            {
                // In finally, so a monitor that throws still lowers the count and wakes waiters.
                synchronized (LocalTaskRunner.this)
                {
                    --running;
                    LocalTaskRunner.this.notifyAll();
                }
            }
        });
    }

    @Override
    public synchronized void waitForAllTasksToFinish() throws InterruptedException
    {
        // Loops because a wake-up can come before the count reaches zero.
        while (running > 0)
        {
            wait();
        }
    }
}
