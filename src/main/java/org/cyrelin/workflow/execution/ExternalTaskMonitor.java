/*
 * Turns a command line or external Java task into a shell script and runs it as a child process on
 * this machine. execute builds the command line from the descriptor's executable, the task's file
 * lists and configuration variables, writes it to a temporary script, clears the .out and .err
 * files beside it, then runs the shell on the script and waits. The exit code decides success, and
 * on failure the trimmed error output travels in the thrown exception. shellFile is made once and
 * reused, so a repeated run rewrites the same script.
 */
package org.cyrelin.workflow.execution;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.TaskLoader;
import org.cyrelin.workflow.tracking.versions.VersionExtractor;
import org.cyrelin.workflow.tracking.versions.Versions;
import org.cyrelin.workflow.util.FilenameEscapeTool;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.Output;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.cyrelin.workflow.xml2.tasks.ProgramType;
import org.cyrelin.workflow.xml2.tasks.ProgramVersion;
import org.cyrelin.workflow.xml2.tasks.Shell;

/**
 * Runs a command line or external Java task as a shell script. Locally the
 * script runs and is waited for; a queue's monitor submits it instead.
 */
public class ExternalTaskMonitor extends TaskMonitor
{
    /** Expands a task's arguments in a command line as version extraction does. */
    private static class CommandLineExpander extends VersionExtractor
    {
        /**
         * Version extraction is not supported here and throws; within this class the expander is
         * reached only through expand.
         */
        @Override
        public Versions extractVersion(Task task, ProgramVersion version, PipelineConfig config)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Gives access to the inherited expandExpression for a whole command line.
         */
        String expand(Task task, String expression, PipelineConfig config) throws ExecutionException
        {
            return expandExpression(task, expression, config);
        }
    }

    /**
     * Created on the first writeShellFile and kept, so the .out and .err names derived from it
     * stay the same across runs.
     */
    protected File shellFile;

    protected File outputFile;

    protected File errorFile;

    /**
     * Trimmed error output of a failed run; null when the error file is empty or blank.
     */
    protected String errorOut;

    /**
     * Null until the process ends; testForSuccess treats null as failure.
     */
    protected Integer exitCode;

    protected String jobId;

    protected String jobName;

    protected String commandLineString;

    @Override
    protected void execute() throws Throwable
    {
        // The command line must exist before the script is written, and the script before the .out
        // and .err names, which are derived from the script's name.
        createCommandLine();
        writeShellFile();
        resetOutputFile();
        resetErrorFile();
        // The shell path is split on single spaces, so a path with flags such as "/bin/bash -e"
        // becomes two arguments ahead of the script path.
        List<String> command = new ArrayList<>(Arrays.asList(getShell().getPath().split(" ")));
        command.add(shellFile.getAbsolutePath());
        logger.info("Running task {}:\n{}", getName(), commandLineString);
        // Both streams go straight to the files, so nothing has to drain pipes while waitFor
        // blocks.
        Process process = new ProcessBuilder(command).redirectOutput(outputFile).redirectError(errorFile).start();
        exitCode = process.waitFor();
        // Set before the exit code is checked, so a failed run still counts as work done.
        setAnyWorkDone(true);
        if (testForSuccess() != TestForSuccessResult.SUCCESS)
        {
            // The error file is read only on failure.
            errorOut = StringUtils.trimToNull(FileUtils.readFileToString(errorFile, StandardCharsets.UTF_8));
            throw new ProcessFailureException(task, "Task " + getName() + " failed. Exit code = " + exitCode + ".",
                                              null, errorOut);
        }
    }

    /**
     * @return SUCCESS when the process exited with 0, else FAILURE.
     */
    protected TestForSuccessResult testForSuccess()
    {
        return exitCode != null && exitCode == 0 ? TestForSuccessResult.SUCCESS : TestForSuccessResult.FAILURE;
    }

    /**
     * Expands the descriptor's executable: inputs joined by their file
     * separator and outputs by their working names, then configuration
     * variables, then arguments with their flags and ${@name} references.
     */
    public void createCommandLine() throws ExecutionException
    {
        // External Java programs get ${jvmMemoryArguments} set before formatString runs, so the
        // executable can refer to it; with no memory it becomes empty.
        if (isExternalJavaProgram())
        {
            if (task.getMemory() == null)
            {
                // With no memory named, the JVM takes its own default heap.
                pipelineConfig.setVariable("jvmMemoryArguments", "");
            }
            else
            {
                setJvmMemoryRequirements();
            }
        }
        // Maps each input and output name to its files joined by the descriptor's separator;
        // outputs use their working names, which finishRun later moves to the real names.
        Map<String, String> files = new HashMap<>();
        for (Input input : task.getInputs())
        {
            files.put(input.getName(), StringUtils.join(inputFiles.get(input.getName()), input.getDescriptor().getFileSeparator()));
        }
        for (Output output : task.getOutputs())
        {
            files.put(output.getName(), StringUtils.join(workingOutputFiles.get(output.getName()), output.getDescriptor().getFileSeparator()));
        }
        StringBuffer line = new StringBuffer();
        Matcher matcher = TaskLoader.VARIABLE_PATTERN.matcher(task.getDescriptor().getProgram().getExecutable());
        while (matcher.find())
        {
            // A match whose first group is empty is replaced by the joined files named by its
            // second group; if that name is not in the map, or the first group is not empty, the
            // match is kept as written for formatString and the expander.
            String value = matcher.group(1).isEmpty() ? files.get(matcher.group(2)) : null;
            // quoteReplacement keeps any $ or backslash in a file path literal.
            matcher.appendReplacement(line, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(line);
        // Configuration variables are formatted first, then task arguments are expanded in the
        // result.
        commandLineString = new CommandLineExpander().expand(task, pipelineConfig.formatString(line.toString()), pipelineConfig);
    }

    /**
     * Writes the command line as a script for the program's shell.
     */
    public void writeShellFile() throws IOException
    {
        Shell shell = getShell();
        if (shellFile == null)
        {
            // createTempFile puts a unique part between the escaped task name prefix and the
            // shell's suffix.
            shellFile = File.createTempFile("workflow-" + FilenameEscapeTool.INSTANCE.escapeForFilename(getName()) + "-",
                                            "." + shell.getSuffix(), pipelineConfig.getTemporaryDirectory());
        }
        // The first line names the shell, though execute also passes the script to that shell
        // directly.
        FileUtils.writeStringToFile(shellFile, "#!" + shell.getPath() + "\n" + commandLineString + "\n", StandardCharsets.UTF_8);
        shellFile.setExecutable(true);
    }

    /** Names the standard output file beside the script and removes an old one. */
    public void resetOutputFile() throws IOException
    {
        outputFile = besideShellFile(".out");
        Files.deleteIfExists(outputFile.toPath());
    }

    /** Names the error output file beside the script and removes an old one. */
    public void resetErrorFile() throws IOException
    {
        errorFile = besideShellFile(".err");
        Files.deleteIfExists(errorFile.toPath());
    }

    /**
     * Requires writeShellFile to have run; for workflow-x-123.sh and ".out" it gives
     * workflow-x-123.out in the same directory.
     */
    private File besideShellFile(String suffix)
    {
        return new File(shellFile.getParentFile(), FilenameUtils.getBaseName(shellFile.getName()) + suffix);
    }

    private Shell getShell()
    {
        return task.getDescriptor().getProgram().getShell();
    }

    public boolean isExternalJavaProgram()
    {
        return task.getDescriptor().getProgram().getType() == ProgramType.EXTERNAL_JAVA;
    }

    /**
     * Sets ${jvmMemoryArguments} to give the JVM the task's memory.
     */
    protected void setJvmMemoryRequirements()
    {
        // Rounds up to whole megabytes: 1500 KB gives (1500 + 1023) / 1024 = 2, so "-Xms2m
        // -Xmx2m"; exactly 2048 KB also gives 2.
        long memoryMb = (currentMemoryKilobytes + 1023L) / 1024L;
        pipelineConfig.setVariable("jvmMemoryArguments", "-Xms" + memoryMb + "m -Xmx" + memoryMb + "m");
    }

    /**
     * Returns false whatever the run did.
     */
    public boolean failedBecauseOfMemory()
    {
        return false;
    }

    /**
     * The task's memory in kilobytes, with jvmOverheadKilobytes not added.
     */
    public long getMemoryToReserve()
    {
        return currentMemoryKilobytes;
    }

    public String getJobName()
    {
        return jobName;
    }

    public void setJobName(String jobName)
    {
        this.jobName = jobName;
    }

    public String getJobId()
    {
        return jobId;
    }

    public void setJobId(String jobId)
    {
        this.jobId = jobId;
    }
}
