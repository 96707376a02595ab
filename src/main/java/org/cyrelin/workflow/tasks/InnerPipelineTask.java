package org.cyrelin.workflow.tasks;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.PipelineLoader;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.pipeline.InnerPipeline;
import org.cyrelin.workflow.xml2.pipeline.Pipeline;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Special task implementation for a task that runs an inner pipeline defined in a different file.
 */
public class InnerPipelineTask extends AbstractJavaTask
{
    protected PipelineLoader pipelineLoader;
    
    /**
     * Default constructor, used by Spring.
     */
    public InnerPipelineTask()
    {}

    @Autowired
    public void setPipelineLoader(PipelineLoader pipelineLoader)
    {
        this.pipelineLoader = pipelineLoader;
    }

    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable
    {
        InnerPipeline inner = (InnerPipeline)this.task;
        
        // Clone the configuration and set a different pipeline file.
        PipelineConfig innerConfig = this.configuration.clone();
        innerConfig.setPipelineFile(inner.getConfiguration());
        
        // The pipeline is loaded from innerConfig, so the file set just above is the one read.
        Pipeline innerPipeline = pipelineLoader.loadPipeline(innerConfig);
        
        // Construct and run a monitor set for the inner pipeline.
        MonitorSet innerMonitorSet = monitorSetFactory.getObject();
        // The loaded inner pipeline, not this task, is passed as the task, together with the inner
        // configuration.
        innerMonitorSet.afterCreation(innerConfig, innerPipeline);
        innerMonitorSet.run();
        
        // This blocks until the inner pipeline has finished and throws if it failed.
        waitForMonitorsAndThrow("Inner pipeline failed", innerMonitorSet);
    }
}
