package org.cyrelin.workflow.assembly;

/**
 * Marks a component that takes notice of pipelines as they are loaded.
 */
public interface PipelineLoaderListener
{
}
