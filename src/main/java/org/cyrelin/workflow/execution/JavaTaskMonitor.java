package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.tasks.AbstractJavaTask;
import org.cyrelin.workflow.tasks.JavaTask;
import org.cyrelin.workflow.xml2.tasks.Program;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Runs a Java class or inbuilt task in this JVM. The task is made through the
 * application context, so its @Autowired members are set.
 */
public class JavaTaskMonitor extends TaskMonitor
{
    private final AutowireCapableBeanFactory beanFactory;

    public JavaTaskMonitor(AutowireCapableBeanFactory beanFactory)
    {
        this.beanFactory = beanFactory;
    }

    @Override
    protected void execute() throws Throwable
    {
        Program program = task.getDescriptor().getProgram();
        // The executable is a class name, and createBean fills its injected members. The class
        // must implement JavaTask, or the cast throws.
        JavaTask javaTask = (JavaTask) beanFactory.createBean(Class.forName(program.getExecutable()));
        // Only AbstractJavaTask subclasses are given the task and configuration.
        if (javaTask instanceof AbstractJavaTask)
        {
            ((AbstractJavaTask) javaTask).setTask(task);
            ((AbstractJavaTask) javaTask).setConfiguration(pipelineConfig);
        }
        // A JAVA_CLASS task counts as work done before it runs; other types set this themselves or
        // not at all.
        if (program.getType() == ProgramType.JAVA_CLASS)
        {
            setAnyWorkDone(true);
        }
        // prepare always runs before execute, and both are given this monitor.
        javaTask.prepare(this);
        javaTask.execute(this);
    }
}
