package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;

/**
 * Special task implementation for a task that's just wrong.
 * Running it always fails; configuration errors should be
 * discovered in pipeline validation instead.
 */
public class MisconfiguredTask extends AbstractJavaTask
{
    /**
     * Default constructor, used by Spring.
     */
    public MisconfiguredTask()
    {}

    /**
     * Creates a task descriptor that runs this class.
     * 
     * @return A task descriptor for a misconfigured task.
     */
    public static TaskDescriptor makeDescriptor()
    {
        TaskDescriptor td = new TaskDescriptor("MisconfiguredTask", ProgramType.JAVA_CLASS);
        // The executable is this class's own name, so the descriptor runs this class.
        td.getProgram().setExecutable(MisconfiguredTask.class.getName());
        return td;
    }

    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable
    {
        // This always throws, whatever the task's inputs are.
        throw new Exception("Cannot run a Misconfigured Task." +
                            " The pipeline should have failed before the task was ever run.");
    }
}
