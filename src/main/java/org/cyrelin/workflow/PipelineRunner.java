/*
 * Command-line entry point. It parses an optional --mode, the pipeline file and name=value
 * variables into a PipelineConfig, then builds a Spring context. It loads the pipeline with
 * PipelineLoader and runs it under the context's monitorSet bean, then reports success or prints
 * the failure tree. Once created, the context is closed on every path. run returns the exit code,
 * and main only passes it to System.exit.
 */
package org.cyrelin.workflow;

import java.io.PrintStream;

import org.cyrelin.workflow.assembly.PipelineLoader;
import org.cyrelin.workflow.execution.CollectiveExecutionException;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.ProcessFailureException;
import org.cyrelin.workflow.execution.TaskRunner;
import org.cyrelin.workflow.util.ApplicationContextFactory;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * Runs a pipeline file: {@code [--mode MODE] pipeline.xml [name=value ...]}.
 * Exits 0 when the pipeline succeeds and 1 when it fails.
 */
public class PipelineRunner
{
    public static void main(String[] args)
    {
        System.exit(run(args));
    }

    /**
     * @return the exit code.
     */
    public static int run(String[] args)
    {
        int next = 0;
        String mode = null;
        // --mode counts only when a value follows it; a lone "--mode" stays in the pipeline file
        // position and is rejected below.
        if (args.length > 1 && "--mode".equals(args[0]))
        {
            mode = args[1];
            next = 2;
        }
        // Rejects a missing pipeline file, and an option in its place, as when "--mode" is given
        // twice.
        if (args.length <= next || args[next].startsWith("--"))
        {
            System.err.println("Usage: PipelineRunner [--mode MODE] pipeline.xml [name=value ...]");
            return 1;
        }
        PipelineConfig config = new PipelineConfig();
        config.setPipelineFile(args[next]);
        for (int i = next + 1; i < args.length; ++i)
        {
            int equals = args[i].indexOf('=');
            // The first = splits, so "out=a=b" sets out to "a=b"; no = (-1) or an empty name (0)
            // is an error.
            if (equals < 1)
            {
                System.err.println("Expected name=value, not " + args[i]);
                return 1;
            }
            config.setVariable(args[i].substring(0, equals), args[i].substring(equals + 1));
        }

        AbstractApplicationContext context = null;
        try
        {
            // Without a mode the startup context is used; otherwise the factory builds the context
            // for that mode.
            context = mode == null ? ApplicationContextFactory.createStartupApplicationContext()
                                   : ApplicationContextFactory.createApplicationContext(mode);
            Pipeline pipeline = context.getBean(PipelineLoader.class).loadPipeline(config);
            MonitorSet monitorSet = context.getBean("monitorSet", MonitorSet.class);
            monitorSet.setName(pipeline.getName());
            // The monitor set gets the config and pipeline before it runs. waitFor then blocks on
            // it, and the task runner is waited on too before the outcome is read and the context
            // closed.
            monitorSet.afterCreation(config, pipeline);
            monitorSet.run();
            monitorSet.waitFor();
            context.getBean(TaskRunner.class).waitForAllTasksToFinish();
            if (monitorSet.isSuccessful())
            {
                System.out.println("Pipeline " + pipeline.getName() + " succeeded.");
                return 0;
            }
            System.out.println("Pipeline " + pipeline.getName() + " failed:");
            printFailure(System.out, monitorSet.getFailure(), "  ");
        }
        catch (Exception e)
        {
            // The pipeline may not have loaded here, so the file is named as given on the command
            // line.
            System.out.println("Pipeline " + args[next] + " failed:");
            printFailure(System.out, e, "  ");
        }
        finally
        {
            if (context != null)
            {
                context.close();
            }
        }
        // Both failure paths end here; only success returns 0 earlier.
        return 1;
    }

    /**
     * Prints a failure, its causes and the failures it collects, each with its
     * message and a process's error output.
     */
    private static void printFailure(PrintStream out, Throwable failure, String indent)
    {
        // Walks the cause chain at one indent. A CollectiveExecutionException's failures, with
        // their own causes, are printed one level deeper.
        for (Throwable t = failure; t != null; t = t.getCause())
        {
            String task = t instanceof ExecutionException && ((ExecutionException) t).getTaskContainer() != null
                        ? " [task " + ((ExecutionException) t).getTaskContainer().getName() + "]" : "";
            out.println(indent + t.getClass().getSimpleName() + task + ": " + t.getMessage());
            if (t instanceof ProcessFailureException && ((ProcessFailureException) t).getErrorOutput() != null)
            {
                out.println(indent + "Error output:");
                // Each line of the error output gets the same indent.
                out.println(indent + ((ProcessFailureException) t).getErrorOutput().replace("\n", "\n" + indent));
            }
            if (t instanceof CollectiveExecutionException)
            {
                for (ExecutionException e : ((CollectiveExecutionException) t).getFailures())
                {
                    printFailure(out, e, indent + "  ");
                }
            }
        }
    }
}
