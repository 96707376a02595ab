/*
 * Turns a task's input and output definitions into concrete files and judges whether those files
 * satisfy the task. Path templates are expanded through the monitor's pipeline configuration and
 * searched with a FileFinder. For inputs, duplicates are merged and the result is sorted when
 * ordering is requested. For outputs, an array of working names can be built alongside the real
 * names. The checkForIncorrectMultiple methods enforce SINGLE plurality. inputsCorrect and
 * outputsCorrect give a yes-or-no verdict, and getIncorrectInputs and getIncorrectOutputs record
 * the failing items in an exception. Every method relies on the monitor and task cached at
 * construction.
 */
package org.cyrelin.workflow.execution;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.util.FileFinder;
import org.cyrelin.workflow.util.NumericalFileComparator;
import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.pipeline.AcquiredVariableDefinition;
import org.cyrelin.workflow.xml2.pipeline.FilenamePattern;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.pipeline.TaskVariable;
import org.cyrelin.workflow.xml2.pipeline.TaskVariableSet;
import org.cyrelin.workflow.xml2.tasks.Fileset;
import org.cyrelin.workflow.xml2.tasks.OutputDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A delegate for a task monitor to isolate the functionality of determining
 * input and output files and checking them for success or failure.
 * <p>
 * This class is very concerned with the configuration of a set of pipeline
 * rules or directories, as it has to do the directory searching and filename
 * matching to definitions of pipeline task inputs and outputs (as regular
 * expressions or exact names).
 * </p>
 *
 */
public class StandardTaskMonitorDelegate implements TaskMonitorDelegate
{
    /** A logger. */
    protected Logger logger = LoggerFactory.getLogger(TaskMonitor.class);

    /**
     * Supplies the pipeline configuration used to expand every path template, minimum number and
     * expected number.
     */
    protected TaskMonitor monitor;

    /**
     * Taken from the monitor once at construction, so the monitor must already know its task by
     * then.
     */
    protected Task task;

    /**
     * Does the pattern and exact-name file searches for every input and output lookup in this
     * delegate.
     */
    protected FileFinder fileFinder = new FileFinder();

    public StandardTaskMonitorDelegate(TaskMonitor monitor)
    {
        this.monitor = monitor;
        this.task = monitor.getTask();
    }

    /**
     * Copies a collection into a correctly sized File array; the element order follows the
     * collection's iterator.
     */
    protected File[] toFileArray(Collection<File> files)
    {
        File[] fileArray = new File[files.size()];
        files.toArray(fileArray);
        return fileArray;
    }

    /**
     * Determine the file or files associated with a particular task input
     * based on the regular expressions and rules in the pipeline
     * configuration and the input directories.
     *
     * @param input The input to locate.
     * @return The file or files for that input.
     */
    public File[] determineInputFiles(Input input)
    {
        // A set merges files that several definitions, or several delimited paths, resolve to. Its
        // iteration order is undefined, which is why a sort may follow.
        Set<File> results = new HashSet<>(32);
        // Sorting is needed if the input is ordered or if any one of its definitions is ordered.
        boolean sortRequired = input.isOrdered();
        
        for(AcquiredVariableDefinition varDef : input.getAcquiredDefinitions())
        {
            String expandedPath = monitor.getConfiguration().formatString(varDef.getValue());
            String[] files;

            // Splits on the whole delimiter and keeps empty tokens. For example, "a.txt;;b.txt"
            // with delimiter ";" gives three tokens, the middle one empty, and each token is
            // searched separately.
            if(varDef.getMultipleDelimiter() != null)
                files = StringUtils.splitByWholeSeparatorPreserveAllTokens(expandedPath, varDef.getMultipleDelimiter());
            else
                files = new String[] {expandedPath};

            for(String file : files)
                results.addAll(fileFinder.findFiles(file, varDef.getPatternType(), TaskVariableSet.INPUT));

            sortRequired = sortRequired || varDef.isOrdered();
        }

        File[] resultArray = toFileArray(results);

        // Sorting is skipped for zero or one file; otherwise NumericalFileComparator imposes the
        // order that the set lacks.
        if(resultArray.length > 1 && sortRequired)
            Arrays.sort(resultArray, NumericalFileComparator.INSTANCE);

        return resultArray;
    }

    /**
     * Determine the file or files associated with a particular task output
     * based on the regular expressions and rules in the pipeline
     * configuration and the input directories.
     *
     * @param output The output to locate.
     * @return The file or files for that output.
     */
    public File[][] determineOutputFiles(Output output)
    {
        // An output has a single definition, unlike an input, so no merging or sorting takes place
        // here.
        AcquiredVariableDefinition varDef = output.getDefinition();
        String file = monitor.getConfiguration().formatString(varDef.getValue());
        File[] results = toFileArray(fileFinder.findFiles(file, varDef.getPatternType(), TaskVariableSet.OUTPUT));
        File[] workingResults = results;

        OutputDescriptor descriptor = output.getDescriptor();
        // Working names are only built when the real names are fixed, that is for one exact file;
        // pattern-matched or multiple outputs keep their real names.
        boolean knowFilesAlready = descriptor.getPlurality() == Fileset.SINGLE &&
                                   output.getPatternType() == FilenamePattern.EXACT;

        // The temporary suffix goes before the additional suffix when the name ends with it. For
        // example, with additional suffix ".gz" and the default temporary suffix, "result.txt.gz"
        // becomes "result.txt.pipetemp.gz". Without a match, "result.txt" becomes
        // "result.txt.pipetemp". A blank working suffix falls back to ".pipetemp".
        if(knowFilesAlready && descriptor.isSafeNaming())
        {
            String suffix = descriptor.getAdditionalSuffix();
            workingResults = new File[results.length];

            String tempSuffix = ".pipetemp";
            if(StringUtils.isNotBlank(descriptor.getWorkingSuffix()))
                tempSuffix = descriptor.getWorkingSuffix();

            assert tempSuffix.length() > 0;

            for(int i = 0; i < results.length; ++i)
            {
                String name = results[i].getName();
                if(StringUtils.isNotEmpty(suffix) && name.endsWith(suffix))
                    name = name.substring(0, name.length()-suffix.length()) + tempSuffix + suffix;
                else
                    name = name + tempSuffix;

                workingResults[i] = new File(results[i].getParentFile(), name);
            }
        }

        // Index 0 holds the real files and index 1 the working files. When no working names are
        // built, both slots are the same array object.
        return new File[][] {results, workingResults};
    }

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
    public File[] checkForIncorrectMultiple(Collection<Input> inputs, File[] files)
    throws MultipleFileMatchException
    {
        // The first input acts as the exemplar; its plurality and any-file-ok flag decide the
        // outcome for the whole group.
        assert !inputs.isEmpty() : "Should be at least one input.";
        Input exemplar = inputs.iterator().next();

        // Only a SINGLE input matching more than one file is acted on; an empty array or a
        // MULTIPLE input is returned unchanged.
        if(exemplar.getDescriptor().getPlurality() == Fileset.SINGLE && files.length > 1)
        {
            if(!exemplar.isAnyFileOk())
            {
                String joint = getDefinitionsForError(inputs);
                String message = files.length + " files match [" + joint + "] for input " + exemplar.getName() +
                                 " of task '" + task.getName() + "'.";
                throw new MultipleFileMatchException(task, exemplar, message);
            }
            else
            {
                // When any file is acceptable, the first element is kept, so the order produced by
                // determineInputFiles decides which file wins.
                files = new File[] {files[0]};
            }
        }

        return files;
    }

    /**
     * Checks an output for multiple files matching where they aren't allowed.
     * This does nothing if the output is allowed to match multiple files, and
     * otherwise throws an exception.
     *
     * @param output The output to check
     * @param files The files to check
     * @throws MultipleFileMatchException
     */
    public void checkForIncorrectMultiple(Output output, File[] files)
    throws MultipleFileMatchException
    {
        // Unlike inputs, outputs have no any-file-ok leniency, so a SINGLE output matching more
        // than one file always throws.
        if(output.getDescriptor().getPlurality() == Fileset.SINGLE && files.length > 1)
        {
            String joint = getDefinitionsForError(Collections.singletonList(output));
            String message = files.length + " files match [" + joint + "] for output " + output.getName() +
                             " of task '" + task.getName() + "'.";
            throw new MultipleFileMatchException(task, output, message);
        }
    }

    /**
     * Builds the pattern list for error messages from every definition of the given variables,
     * expanded through the configuration. The TreeSet drops duplicates and sorts the patterns
     * before they are joined with commas.
     */
    private String getDefinitionsForError(Collection<? extends TaskVariable> vars)
    {
        Set<String> filePatterns = new TreeSet<>();
        for(TaskVariable v : vars)
        {
            for(AcquiredVariableDefinition def : v.getAcquiredDefinitions())
                filePatterns.add(monitor.getConfiguration().formatString(def.getValue()));
        }
        return StringUtils.join(filePatterns, ",");
    }

    /**
     * Each checked SINGLE input passes if its first file exists. Each checked MULTIPLE input
     * passes if it has at least its minimum number of files, which defaults to 1. For MULTIPLE
     * inputs only the count is compared. The map must hold an array for every input that is
     * checked.
     */
    public boolean inputsCorrect(Map<String, File[]> inputs, IORequired minimumRequired)
    {
        boolean present = true;
        Set<String> doneInputs = new HashSet<>();

        for(Input input : task.getInputs())
        {
            if(task.shouldCheckInput(input.getName()) &&
               !doneInputs.contains(input.getName()) && 
               input.isRequired(minimumRequired))
            {
                File[] inFiles = inputs.get(input.getName());
                switch(input.getDescriptor().getPlurality())
                {
                case SINGLE:
                    // Only the first file is tested, which matches the single element that
                    // checkForIncorrectMultiple leaves for lenient SINGLE inputs.
                    present = present && inFiles.length > 0 && Files.exists(inFiles[0].toPath(), LinkOption.NOFOLLOW_LINKS);
                    break;
                case MULTIPLE:
                    // Without a configured minimum, one file is enough, so an empty MULTIPLE input
                    // fails.
                    int minimumNumber = 1;
                    if(StringUtils.isNotEmpty(input.getMinimumNumber()))
                    {
                        String minimumString = monitor.getConfiguration().formatString(input.getMinimumNumber());
                        try
                        {
                            minimumNumber = Integer.parseInt(minimumString);
                        }
                        catch(NumberFormatException e)
                        {
                            throw new NumberFormatException("Minimum number for input " + input.getName() +
                                                            " on task " + task.getName() + " cannot be parsed to an integer: " +
                                                            minimumString);
                        }
                    }
                    present = present && inFiles.length >= minimumNumber;
                    break;
                }

                /*
                 * This makes sure we can ignore fellow inputs that are not required.
                 * For example, the ROQ file that is created as a fellow of a fastq file.
                 */
                doneInputs.add(input.getName());
            }
        }

        return present;
    }

    /**
     * Applies the same rules as inputsCorrect but records results in the exception. A SINGLE input
     * with no file, or with an absent first file, is recorded as missing.
     */
    public void getIncorrectInputs(Map<String, File[]> inputs, IORequired minimumRequired,
                                   IncorrectInputsException exception)
    {
        Set<String> doneInputs = new HashSet<>();

        for(Input input : task.getInputs())
        {
            if(task.shouldCheckInput(input.getName()) &&
               !doneInputs.contains(input.getName()) && 
               input.isRequired(minimumRequired))
            {
                File[] inFiles = inputs.get(input.getName());

                switch(input.getDescriptor().getPlurality())
                {
                case SINGLE:
                    if(inFiles.length == 0 || !Files.exists(inFiles[0].toPath(), LinkOption.NOFOLLOW_LINKS))
                        exception.addMissingInput(input);
                    break;
                case MULTIPLE:
                    int minimumNumber = 1;
                    if(StringUtils.isNotEmpty(input.getMinimumNumber()))
                    {
                        String minimumString = monitor.getConfiguration().formatString(input.getMinimumNumber());
                        try
                        {
                            minimumNumber = Integer.parseInt(minimumString);
                        }
                        catch(NumberFormatException e)
                        {
                            throw new NumberFormatException("Minimum number for input " + input.getName() +
                                                            " on task " + task.getName() + " cannot be parsed to an integer: " +
                                                            minimumString);
                        }
                    }

                    if(inFiles.length < minimumNumber)
                    {
                        // Zero files counts as missing, while some but too few files counts as
                        // incorrect. For example, with a minimum of 3, zero files is missing and
                        // two files is incorrect.
                        if(inFiles.length == 0)
                            exception.addMissingInput(input);
                        else
                            exception.addIncorrectInput(input);
                    }
                    break;
                }

                /*
                 * This makes sure we can ignore fellow inputs that are not required.
                 * For example, the ROQ file that is created as a fellow of a fastq file.
                 */
                doneInputs.add(input.getName());
            }
        }
    }

    /**
     * For a SINGLE output, the first file must exist. For a MULTIPLE output, there must be at
     * least one file, or exactly the expected number when one is set, and every file must exist.
     * The map should hold the real output names rather than the working names.
     */
    public boolean outputsCorrect(Map<String, File[]> outputs, IORequired minimumRequired)
    {
        boolean present = true;
        for(Output output : task.getOutputs())
        {
            if(task.shouldCheckOutput(output.getName()) && output.isRequired(minimumRequired))
            {
                File[] outFiles = outputs.get(output.getName());

                switch(output.getDescriptor().getPlurality())
                {
                case SINGLE:
                    present = present && outFiles.length > 0 && Files.exists(outFiles[0].toPath(), LinkOption.NOFOLLOW_LINKS);
                    break;
                case MULTIPLE:
                    if(StringUtils.isEmpty(output.getExpectedNumber()))
                        present = present && outFiles.length > 0;
                    else
                    {
                        String expectedString = monitor.getConfiguration().formatString(output.getExpectedNumber());
                        int expectedNumber = 0;
                        try
                        {
                            expectedNumber = Integer.parseInt(expectedString);
                        }
                        catch(NumberFormatException e)
                        {
                            throw new NumberFormatException("Expected number for output " + output.getName() +
                                                            " on task " + task.getName() + " cannot be parsed to an integer: " +
                                                            expectedString);
                        }

                        // An exact match is required, so a surplus of files fails the check just
                        // as a shortage does.
                        present = present && outFiles.length == expectedNumber;
                    }
                    
                    for(File f : outFiles)
                        present = present && Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS);

                    break;
                }
            }
        }

        return present;
    }

    /**
     * Records in the exception the outputs that outputsCorrect would reject, using the same rules.
     */
    public void getIncorrectOutputs(Map<String, File[]> outputs, IORequired minimumRequired,
                                    IncorrectOutputsException exception)
    {
        for(Output output : task.getOutputs())
        {
            if(task.shouldCheckOutput(output.getName()) && output.isRequired(minimumRequired))
            {
                File[] outFiles = outputs.get(output.getName());
                assert outFiles != null : "Missing File array for output " + output.getName();

                boolean recorded = false;
                switch(output.getDescriptor().getPlurality())
                {
                case SINGLE:
                    if(outFiles.length == 0 || !Files.exists(outFiles[0].toPath(), LinkOption.NOFOLLOW_LINKS))
                        exception.addMissingOutput(output);
                    break;
                case MULTIPLE:
                    if(StringUtils.isEmpty(output.getExpectedNumber()))
                    {
                        if(outFiles.length == 0)
                        {
                            exception.addMissingOutput(output);
                            recorded = true;
                        }
                    }
                    else
                    {
                        String expectedString = monitor.getConfiguration().formatString(output.getExpectedNumber());
                        int expectedNumber = 0;
                        try
                        {
                            expectedNumber = Integer.parseInt(expectedString);
                        }
                        catch(NumberFormatException e)
                        {
                            throw new NumberFormatException("Expected number for output " + output.getName() +
                                                            " on task " + task.getName() + " cannot be parsed to an integer: " +
                                                            expectedString);
                        }

                        if(outFiles.length != expectedNumber)
                        {
                            // For example, with an expected number of 4, zero files is recorded as
                            // missing while 3 or 5 files is recorded as incorrect.
                            if(outFiles.length == 0)
                                exception.addMissingOutput(output);
                            else
                                exception.addIncorrectOutput(output);
                            recorded = true;
                        }
                    }

                    // The existence scan runs only when the count was acceptable, so each output
                    // is recorded once at most.
                    if(!recorded)
                    {
                        for(File f : outFiles)
                        {
                            if(!Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS))
                            {
                                exception.addMissingOutput(output);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
}
