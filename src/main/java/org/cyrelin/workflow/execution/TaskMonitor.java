package org.cyrelin.workflow.execution;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConversionException;
import org.cyrelin.workflow.MissingVariableBehaviour;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.TaskLoader;
import org.cyrelin.workflow.tasks.MemoryRequirements;
import org.cyrelin.workflow.tracking.ProgramOrPackageInfo;
import org.cyrelin.workflow.tracking.versions.ExpressionExtractor;
import org.cyrelin.workflow.tracking.versions.ExternalProgramExtractor;
import org.cyrelin.workflow.tracking.versions.RScriptExtractor;
import org.cyrelin.workflow.tracking.versions.VersionExtractor;
import org.cyrelin.workflow.tracking.versions.Versions;
import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.pipeline.Argument;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ArgumentDescriptor;
import org.cyrelin.workflow.xml2.tasks.ArgumentType;
import org.cyrelin.workflow.xml2.tasks.ExpressionVersion;
import org.cyrelin.workflow.xml2.tasks.ExternalProgramVersion;
import org.cyrelin.workflow.xml2.tasks.ProgramVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one task with its own clone of the pipeline configuration: finds and
 * checks its input files, finds its output files, runs it, renames working
 * output files to their real names, checks the outputs and records the
 * versions of the programs it used.
 */
public abstract class TaskMonitor implements Runnable, Dependable
{
    /** The outcome of a task as far as it can be told. */
    public enum TestForSuccessResult
    {
        SUCCESS,
        FAILURE,
        UNKNOWN;
    }

    /** JVM overhead added to the memory of an external Java task where a queue reserves it. */
    public static final long DEFAULT_JVM_OVERHEAD_KILOBYTES = 100000L;

    protected Logger logger = LoggerFactory.getLogger(TaskMonitor.class);

    protected Task task;

    protected PipelineConfig pipelineConfig;

    protected TaskMonitorDelegate delegate;

    /** Argument values by name, filled before the task runs. */
    protected Map<String, Object> arguments = new HashMap<>();

    protected Map<String, File[]> inputFiles = new HashMap<>();

    /** The real names of the output files. */
    protected Map<String, File[]> outputFiles = new HashMap<>();

    /** The names the task writes its output files under. */
    protected Map<String, File[]> workingOutputFiles = new HashMap<>();

    /**
     * Zero when the task names no memory.
     */
    protected long currentMemoryKilobytes;

    protected long jvmOverheadKilobytes = DEFAULT_JVM_OVERHEAD_KILOBYTES;

    protected boolean memoryIncreased;

    private ExecutionStatus status = ExecutionStatus.NEW;

    private Throwable failure;

    private boolean anyWorkDone;

    /**
     * Gives this monitor its task and a clone of the configuration, and picks
     * the delegate that finds and checks its files.
     */
    public void setup(PipelineConfig config, Task task)
    {
        this.task = task;
        // Cloned so that variables this task sets, such as jvmMemoryArguments, never reach other
        // tasks.
        this.pipelineConfig = config.clone();
        // The specialisation set in force at setup decides the delegate for the whole run.
        this.delegate = pipelineConfig.getCurrentSpecialisationSet() == null
                      ? new StandardTaskMonitorDelegate(this)
                      : new SpecialisationSetTaskMonitorDelegate(this);
        if (task.getMemory() != null)
        {
            // Formatted first, so the memory text may refer to configuration variables.
            currentMemoryKilobytes = MemoryRequirements.getMemoryKilobytes(pipelineConfig.formatString(task.getMemory()));
        }
        setStatus(ExecutionStatus.PREPARED);
    }

    @Override
    public void run()
    {
        setStatus(ExecutionStatus.RUNNING);
        try
        {
            // Each step runs only if the one before it succeeded, so versions are recorded only
            // for a task that succeeded.
            prepareRun();
            execute();
            finishRun();
            recordVersions();
        }
        catch (Throwable t)
        {
            logger.error("Task {} failed: {}", getName(), t.toString());
            // fail keeps any failure already recorded, so an earlier one wins over this exception.
            fail(t);
        }
        finally
        {
            // COMPLETE is set in every case, so waitFor returns even after a failure.
            setStatus(ExecutionStatus.COMPLETE);
        }
    }

    /**
     * Runs the task itself, after its files are found and checked.
     */
    protected abstract void execute() throws Throwable;

    /**
     * Extracts the argument values, finds and checks the input files and finds
     * the output files.
     */
    protected void prepareRun() throws ExecutionException
    {
        extractArgumentValues(pipelineConfig, task, arguments, logger, MissingVariableBehaviour.WARNING);

        // Inputs that share a name are merged. Their files are collected in order with duplicates
        // dropped, then checked together against the plurality rules.
        Map<String, List<Input>> inputsByName = new LinkedHashMap<>();
        for (Input input : task.getInputs())
        {
            inputsByName.computeIfAbsent(input.getName(), n -> new ArrayList<>()).add(input);
        }
        for (Map.Entry<String, List<Input>> e : inputsByName.entrySet())
        {
            Set<File> files = new LinkedHashSet<>();
            for (Input input : e.getValue())
            {
                Collections.addAll(files, delegate.determineInputFiles(input));
            }
            // The files stored are the ones checkForIncorrectMultiple returns.
            inputFiles.put(e.getKey(), delegate.checkForIncorrectMultiple(e.getValue(), files.toArray(new File[0])));
        }
        // Only a MUST input stops the run here.
        if (!delegate.inputsCorrect(inputFiles, IORequired.MUST))
        {
            IncorrectInputsException incorrect = new IncorrectInputsException(task);
            delegate.getIncorrectInputs(inputFiles, IORequired.MUST, incorrect);
            throw incorrect;
        }

        for (Output output : task.getOutputs())
        {
            File[][] files = delegate.determineOutputFiles(output);
            // files[0] holds the real names, and files[1] holds the working names the task writes
            // under.
            delegate.checkForIncorrectMultiple(output, files[0]);
            outputFiles.put(output.getName(), files[0]);
            workingOutputFiles.put(output.getName(), files[1]);
        }
    }

    /**
     * Renames the working output files to their real names and checks the outputs.
     */
    protected void finishRun() throws ExecutionException, IOException
    {
        for (Map.Entry<String, File[]> e : workingOutputFiles.entrySet())
        {
            File[] real = outputFiles.get(e.getKey());
            File[] working = e.getValue();
            // The working and real arrays are expected to match index for index.
            for (int i = 0; i < working.length; ++i)
            {
                // Skipped when the working name is the real name, or when the task did not write
                // that file. An older file at the real name is overwritten.
                if (!working[i].equals(real[i]) && working[i].exists())
                {
                    Files.move(working[i].toPath(), real[i].toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        for (Output output : task.getOutputs())
        {
            // Found again after the renames, so the check sees the files as they now exist.
            outputFiles.put(output.getName(), delegate.determineOutputFiles(output)[0]);
        }
        if (!delegate.outputsCorrect(outputFiles, IORequired.MUST))
        {
            IncorrectOutputsException incorrect = new IncorrectOutputsException(task);
            delegate.getIncorrectOutputs(outputFiles, IORequired.MUST, incorrect);
            throw incorrect;
        }
    }

    /**
     * Logs the versions of the programs and packages the task's descriptor
     * names. A version that cannot be found is logged and fails nothing.
     */
    protected void recordVersions()
    {
        for (ProgramVersion version : task.getDescriptor().getVersions())
        {
            // Any version that is neither an expression nor an external program is treated as an R
            // script.
            VersionExtractor extractor = version instanceof ExpressionVersion ? new ExpressionExtractor()
                                       : version instanceof ExternalProgramVersion ? new ExternalProgramExtractor()
                                       : new RScriptExtractor();
            Versions versions = extractor.extractVersion(task, version, pipelineConfig);
            if (versions == null)
            {
                logger.info("Task {}: the version of {} could not be found.", getName(), version.getName());
                continue;
            }
            for (ProgramOrPackageInfo info : versions.getVersions())
            {
                logger.info("Task {} used {} {} version {}", getName(), info.isPackage() ? "package" : "program",
                            info.getName(), info.getVersion());
            }
        }
    }

    /**
     * Turns each argument's text, formatted with the configuration, into its
     * typed value. An argument the pipeline does not give takes its
     * descriptor's default, and one given more than once becomes one flat
     * array of all its elements.
     */
    public static void extractArgumentValues(PipelineConfig config, Task task, Map<String, Object> arguments,
                                             Logger logger, MissingVariableBehaviour missingVariableBehaviour)
    throws ArgumentConversionException, ExpressionExpansionException
    {
        Map<String, List<Object>> values = new LinkedHashMap<>();
        for (Argument arg : task.getArguments())
        {
            Object value = convertArgument(config, task, arg.getName(), arg.getValue(), arg.getDescriptor(),
                                           logger, missingVariableBehaviour);
            values.computeIfAbsent(arg.getName(), n -> new ArrayList<>()).add(value);
        }
        for (ArgumentDescriptor descriptor : task.getDescriptor().getArguments())
        {
            // A default applies only when the pipeline gives no value at all for that name.
            if (!values.containsKey(descriptor.getName()) && descriptor.getDefault() != null)
            {
                values.put(descriptor.getName(), Collections.singletonList(
                        convertArgument(config, task, descriptor.getName(), descriptor.getDefault(), descriptor,
                                        logger, missingVariableBehaviour)));
            }
        }
        for (Map.Entry<String, List<Object>> e : values.entrySet())
        {
            // A single occurrence keeps its value as it is, array or not.
            if (e.getValue().size() == 1)
            {
                arguments.put(e.getKey(), e.getValue().get(0));
                continue;
            }
            // Each occurrence's value, itself an array for a list type, joins one flat array.
            List<Object> elements = new ArrayList<>();
            for (Object value : e.getValue())
            {
                if (value != null && value.getClass().isArray())
                {
                    for (int i = 0; i < Array.getLength(value); ++i)
                    {
                        elements.add(Array.get(value, i));
                    }
                }
                else
                {
                    elements.add(value);
                }
            }
            // For example, x given as the list "1,2" and then as "3" becomes [1, 2, 3]. The result
            // is an Object[], whatever the element type. A null value stays as one element.
            arguments.put(e.getKey(), elements.toArray());
        }
    }

    private static Object convertArgument(PipelineConfig config, Task task, String name, String text,
                                          ArgumentDescriptor descriptor, Logger logger,
                                          MissingVariableBehaviour missingVariableBehaviour)
    throws ArgumentConversionException
    {
        String formatted = config.formatString(text);
        // A variable reference left after formatting means a variable had no value. It is only
        // warned about, and the text is converted as it stands.
        if (missingVariableBehaviour == MissingVariableBehaviour.WARNING &&
            formatted != null && TaskLoader.VARIABLE_PATTERN.matcher(formatted).find())
        {
            logger.warn("Argument {} of task {} refers to a variable with no value: {}", name, task.getName(), formatted);
        }
        // An argument with no descriptor is a plain string with no list delimiter.
        ArgumentType type = descriptor == null ? ArgumentType.STRING : descriptor.getType();
        try
        {
            return type.convert(formatted, descriptor == null ? null : descriptor.getListDelimiter());
        }
        catch (ConversionException e)
        {
            // The message names the argument, the task, the type and the formatted text.
            throw new ArgumentConversionException(task, "Argument " + name + " of task " + task.getName() +
                                                  " cannot be converted to " + type.value() + ": " + formatted, e);
        }
    }

    /**
     * Makes ready to run again: the recorded failure is cleared.
     */
    protected void reset() throws ExecutionException
    {
        // Only the failure is cleared; status, arguments and files stay as they were.
        clearFailure();
    }

    public Task getTask()
    {
        return task;
    }

    public String getName()
    {
        return task.getName();
    }

    public PipelineConfig getConfiguration()
    {
        return pipelineConfig;
    }

    public Object getArgument(String name)
    {
        return arguments.get(name);
    }

    public void setInput(String name, File[] files)
    {
        // Replaced again if prepareRun runs afterwards.
        inputFiles.put(name, files);
    }

    public synchronized ExecutionStatus getStatus()
    {
        return status;
    }

    public synchronized void setStatus(ExecutionStatus status)
    {
        this.status = status;
        notifyAll();
    }

    @Override
    public synchronized void waitFor() throws InterruptedException
    {
        // FINALISED also counts as finished.
        while (status != ExecutionStatus.COMPLETE && status != ExecutionStatus.FINALISED)
        {
            wait();
        }
    }

    @Override
    public synchronized boolean isSuccessful()
    {
        // Reports nothing as successful until the task has ended.
        return (status == ExecutionStatus.COMPLETE || status == ExecutionStatus.FINALISED) && failure == null;
    }

    @Override
    public synchronized Throwable getFailure()
    {
        return failure;
    }

    public synchronized boolean hasFailure()
    {
        return failure != null;
    }

    public synchronized void clearFailure()
    {
        failure = null;
    }

    /**
     * Records a failure, unless one is already recorded.
     */
    public void fail(Throwable cause)
    {
        fail(cause, false);
    }

    /**
     * Records a failure.
     * @param replace whether it takes the place of a failure already recorded.
     */
    public synchronized void fail(Throwable cause, boolean replace)
    {
        // replace lets a later cause overwrite the first; otherwise the first failure recorded is
        // kept.
        if (failure == null || replace)
        {
            failure = cause;
        }
    }

    @Override
    public synchronized boolean hasDoneAnyWork()
    {
        return anyWorkDone;
    }

    public synchronized void setAnyWorkDone(boolean anyWorkDone)
    {
        this.anyWorkDone = anyWorkDone;
    }
}
