package org.cyrelin.workflow.execution;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Output;

/**
 * Lets a task monitor locate input and output files and judge them against their plurality rules.
 * The check methods take maps keyed by input or output name. The getIncorrect methods record each
 * problem in the given exception instead of returning a result. In the implementations here,
 * determineOutputFiles returns real files at index 0 and working files at index 1.
 */
public interface TaskMonitorDelegate
{
    /**
     * Determine the file or files associated with a particular task input
     * based on the regular expressions and rules in the pipeline
     * configuration and the input directories.
     *
     * @param input The input to locate.
     * @return The file or files for that input.
     */
    File[] determineInputFiles(Input input);

    /**
     * Determine the file or files associated with a particular task output
     * based on the regular expressions and rules in the pipeline
     * configuration and the input directories.
     *
     * @param output The output to locate.
     * @return The file or files for that output.
     */
    File[][] determineOutputFiles(Output output);

    /**
     * Check the list of files from the input, looking for multiple matches where
     * they aren't allowed. If multiple matching is allowed this should return
     * the unmodified list of files.
     *
     * @param inputs The inputs we are interested in
     * @param files The files to check
     * @return A list of files with possibly only one element
     * @throws MultipleFileMatchException
     */
    File[] checkForIncorrectMultiple(Collection<Input> inputs, File[] files)
    throws MultipleFileMatchException;

    /**
     * Checks an output for multiple files matching where they aren't allowed.
     * This does nothing if the output is allowed to match multiple files, and
     * otherwise throws an exception.
     *
     * @param output The output to check
     * @param files The files to check
     * @throws MultipleFileMatchException
     */
    void checkForIncorrectMultiple(Output output, File[] files)
    throws MultipleFileMatchException;

    /**
     * Determines if all the required inputs exist according to their
     * plurality rules.
     *
     * @param inputFiles A mapping of input names to File arrays.
     * @param minimumRequired The minimum required status to qualify inputs to check.
     * @return Whether all required inputs exist
     */
    boolean inputsCorrect(Map<String, File[]> inputFiles, IORequired minimumRequired);

    /**
     * Determines if all the required inputs exist according to their
     * plurality rules.
     *
     * @param inputFiles A mapping of input names to File arrays.
     * @param minimumRequired The minimum required status to qualify inputs to check.
     * @param exception An exception to record results in
     */
    void getIncorrectInputs(Map<String, File[]> inputFiles, IORequired minimumRequired,
                            IncorrectInputsException exception);

    /**
     * Determines if all the required outputs exist according to their
     * plurality rules.
     *
     * @param outputFiles
     *            A mapping of output names to File arrays, which should be
     *            the "real" versions of the outputs, i.e. not the working
     *            versions (if applicable).
     * @param minimumRequired
     *            The minimum required status to qualify
     *            outputs to check.
     * @return
     *            Whether all required outputs exist
     */
    boolean outputsCorrect(Map<String, File[]> outputFiles, IORequired minimumRequired);

    /**
     * Determines if all the required outputs exist according to their
     * plurality rules.
     *
     * @param outputFiles A mapping of output names to File arrays.
     * @param minimumRequired The minimum required status to qualify outputs to check.
     * @param exception An exception to record results in
     */
    void getIncorrectOutputs(Map<String, File[]> outputFiles, IORequired minimumRequired,
                             IncorrectOutputsException exception);
}
