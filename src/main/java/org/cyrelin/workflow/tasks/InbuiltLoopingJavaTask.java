/*
 * Supplies the extra loop variables and the limit on simultaneous iterations for ArgumentLoopTask
 * and ForEachTask, reading both from the LoopingTask definition and resolving them against the
 * pipeline configuration.
 */
package org.cyrelin.workflow.tasks;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.pipeline.LoopingTask;
import org.cyrelin.workflow.xml2.pipeline.SetExtraVariable;
import org.cyrelin.workflow.xml2.tasks.ArgumentType;

/**
 * Base class for the two "inbuilt" job-generating tasks, {@link ArgumentLoopTask} and {@link ForEachTask}.
 */
abstract class InbuiltLoopingJavaTask extends AbstractLoopingJavaTask
{
    /**
     * Default constructor used by subclasses.
     */
    protected InbuiltLoopingJavaTask()
    {}

    @Override
    protected void setExtraLoopVariables(PipelineConfig config)
    {
        LoopingTask loopingTask = (LoopingTask) task;
        // Extras are applied in list order, each written into the configuration before the next
        // one is formatted.
        for (SetExtraVariable extra : loopingTask.getExtraLoopVariables())
        {
            // The value is formatted by the configuration first, then passed through the extra's
            // own formatString.
            String formatted = config.formatString(extra.getValue());
            config.setVariable(extra.getName(), extra.formatString(formatted));
        }
    }

    @Override
    protected Integer getMaximumIterations()
    {
        LoopingTask loopingTask = (LoopingTask) task;
        Integer maximumIterations = null;
        // A null or empty setting leaves the result null, which means no limit.
        if (StringUtils.isNotEmpty(loopingTask.getMaximumIterations()))
        {
            String formatted = configuration.formatString(loopingTask.getMaximumIterations());
            try
            {
                // A formatted value of "4" gives 4; a value that is not a number logs a warning
                // and leaves the result null.
                maximumIterations = ((Number) ArgumentType.INTEGER.convert(formatted)).intValue();
            }
            catch (ConversionException e)
            {
                logger.warn("Cannot resolve the maximum simultaneous iterations value for loop \"" + task.getName() +
                            "\". \"" + formatted +
                            "\" is not a number. Will continue with unlimited simultaneous iterations.");
            }
        }
        return maximumIterations;
    }
}
