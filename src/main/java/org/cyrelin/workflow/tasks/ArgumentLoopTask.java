package org.cyrelin.workflow.tasks;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.ArgumentLoop;

/**
 * Special task implementation for a task that loops through multiple sets of values for
 * an argument. A single set of tasks will be instantiated for every instance in the argument
 * array and those tasks will be run with argument values from that array.
 * The tasks will be run in parallel.
 * <p>
 * If the attribute {@link ArgumentLoop#getLoopVar() loopvar} from the pipeline XML is set,
 * a variable of that name is set in the configuration to each argument value while the
 * sets of tasks are created, and removed again afterwards.
 * </p>
 */
public class ArgumentLoopTask extends InbuiltLoopingJavaTask
{
    /**
     * Default constructor, used by Spring.
     */
    public ArgumentLoopTask()
    {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable
    {
        ArgumentLoop argumentLoop = (ArgumentLoop) task;

        String argName = argumentLoop.getLoopArgumentName();

        Argument arg = argumentLoop.getArgument(argName);
        // This check runs only when assertions are enabled; task validation is expected to have
        // rejected a missing loop argument already.
        assert arg != null : "No loop argument called '" + argName + "'. Should have been failed by TaskValidator.";

        Object argValue = taskMonitor.getArgument(argName);

        if (argValue == null)
        {
            // A null argument value fails the task rather than running zero iterations.
            throw new ExecutionException(task, "There is no result returned for the argument " + argName);
        }

        // The argument may be a collection, an array or a single value.
        // A single value is treated as a list of one element.
        Collection<?> valueCollection;
        if (argValue instanceof Collection)
        {
            valueCollection = (Collection<?>) argValue;
        }
        else if (argValue.getClass().isArray())
        {
            // Reflection is used so arrays of primitives work too; each element is boxed as it is
            // copied.
            int length = Array.getLength(argValue);
            List<Object> list = new ArrayList<Object>(length);
            for (int i = 0; i < length; i++)
            {
                list.add(Array.get(argValue, i));
            }
            valueCollection = list;
        }
        else
        {
            logger.warn("Argument '" + argName + "' provides only a single " + arg.getDescriptor().getType() +
                        " element. It will be treated as a list of length 1.");
            // Arrays.asList on a single object gives a fixed list of length one.
            valueCollection = Arrays.asList(argValue);
        }

        // A blank loopvar attribute counts as no loop variable.
        String loopVarName = StringUtils.trimToNull(argumentLoop.getLoopVar());

        List<MonitorSet> monitorSets = createMonitorSets(loopVarName, valueCollection);
        
        // The loop variable is only needed while the sets are created, so it is removed before
        // they run.
        if (loopVarName != null)
        {
            // Clean up.
            configuration.removeVariable(loopVarName);
        }
        
        runSubtaskMonitorSets("ArgumentLoop task " + task.getName() + " failed", monitorSets);
        taskMonitor.setAnyWorkDone(haveAnySubtasksDoneWork(monitorSets));
    }

    /**
     * Method that creates monitor sets from the argument values, and also sets the loop variables
     * for the iteration in the pipeline configuration.
     * @param loopVarName  The name of the loop variable (or {@code null} if there isn't one).
     * @param valueCollection  The values for the sub-monitors.
     * @return  The list of monitor sets. They will be ready to run.
     * @throws ExecutionException  If any subtask cannot be created.
     */
    protected List<MonitorSet> createMonitorSets(String loopVarName, Collection<?> valueCollection) throws ExecutionException
    {
        // An empty collection yields no sets, and the loop then finishes successfully with no work
        // done.
        List<MonitorSet> monitorSets = new ArrayList<MonitorSet>(valueCollection.size());
        for (Object value : valueCollection)
        {
            if (loopVarName != null)
            {
                // This iteration's value is set before the set is created, and extra variables are
                // set after it so that they can refer to it.
                configuration.setVariable(loopVarName, value);
            }
            setExtraLoopVariables(configuration);
            monitorSets.add(createMonitorSet());
        }
        return monitorSets;
    }
}
