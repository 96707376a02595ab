/*
 * Turns an expression-based version descriptor into one program version. extractVersion checks the
 * descriptor type and passes it to doExtractVersion. That method expands the expression against
 * the task's arguments with the inherited expandExpression and wraps the text in a SimpleVersions
 * named after the descriptor. Expansion failures are logged and give null instead of an exception.
 */
package org.cyrelin.workflow.tracking.versions;

import org.apache.commons.lang3.ClassUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ExpressionVersion;
import org.cyrelin.workflow.xml2.tasks.ProgramVersion;
import org.cyrelin.workflow.xml2.tasks.TaskDescriptor;

/**
 * Constructs a {@link SimpleVersions} from a {@link ExpressionVersion}.
 */
public class ExpressionExtractor extends VersionExtractor
{
    /* (non-Javadoc)
     * @see org.cyrelin.workflow.tracking.versions.VersionExtractor#extractVersion(org.cyrelin.workflow.xml2.pipeline.Task, org.cyrelin.workflow.xml2.tasks.ProgramVersion, org.cyrelin.workflow.PipelineConfig)
     */
    @Override
    public Versions extractVersion(Task task, ProgramVersion version, PipelineConfig config)
    {
        ExpressionVersion expressionVersion;
        try {
            // A descriptor of any other ProgramVersion subtype fails here and is reported as an
            // IllegalArgumentException, so callers see a bad-argument error instead of a cast
            // failure.
            expressionVersion = (ExpressionVersion) version;
        }
        catch (ClassCastException e) {
            throw new IllegalArgumentException("version must be an ExpressionVersion");
        }

        return doExtractVersion(task, expressionVersion, config);
    }

    /**
     * Runs the expression and returns a new {@link SimpleVersions} with the result.
     * @param task
     * @param version
     * @param config
     */
    private SimpleVersions doExtractVersion(Task task, ExpressionVersion version, PipelineConfig config)
    {
        TaskDescriptor td = task.getDescriptor();

        SimpleVersions result = null;
        try {
            String s = expandExpression(task, version.getExpression(), config);
            // SimpleVersions trims the expanded text and stores null when it is blank, while a
            // blank version name throws.
            result = new SimpleVersions(version.getName(), s);
        }
        catch (ExecutionException e) {
            logger.error("Could not get version information for task type " + td.getName());
            logger.error(
                    ClassUtils.getShortClassName(e.getClass()) + ": " + e.getMessage());
        }

        // Null when expansion failed, so callers must check before use.
        return result;
    }
}
