/*
 * Finds the files whose names match the ForEach loop input's regular expression, publishes them as
 * this task's input, and builds one monitor set per file. For each file, the values captured by
 * the pattern's groups are written into the shared configuration, the extra loop variables are
 * set, and only then is the monitor set created, so each set is built while the configuration
 * holds that file's values. All sets are handed together to runSubtaskMonitorSets, and the task
 * reports work done if any subtask did.
 */
package org.cyrelin.workflow.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.RegexMatchingException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.util.FileFinder;
import org.cyrelin.workflow.util.NumericalFileComparator;
import org.cyrelin.workflow.xml2.pipeline.FilenamePattern;
import org.cyrelin.workflow.xml2.pipeline.ForEach;
import org.cyrelin.workflow.xml2.pipeline.ForEachVariableSpec;
import org.cyrelin.workflow.xml2.pipeline.Input;
import org.cyrelin.workflow.xml2.pipeline.TaskVariableSet;

/**
 * Special task implementation for a task that loops through files, making
 * a new set of tasks from every filename that matches a filter.
 * The tasks will be run in parallel.
 */
public class ForEachTask extends InbuiltLoopingJavaTask 
{
    /**
     * Default constructor, used by Spring.
     */
    public ForEachTask()
    {}

    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable 
    {
        ForEach foreachTask = (ForEach) task;

        Input loopInput = foreachTask.findLoopInput();
        assert loopInput != null : "Cannot locate loop input";
        String loopInputName = loopInput.getName();
        // Get the first filename specified, it will help to locate the files on disk.
        String loopInputValue = loopInput.getAcquiredDefinitions().get(0).getValue();

        Pattern inputPattern;
        try
        {
            inputPattern = foreachTask.createPattern(configuration);
        }
        catch (PatternSyntaxException e)
        {
            // A bad expression fails here, before any file search, and the raw input value is
            // reported with the error.
            throw new RegexMatchingException(task, "ForEach loop input '" + loopInputName + "' cannot be compiled to a regular expression: " + e.getMessage(), loopInputValue);
        }
        
        String filename = loopInputValue;
        String dir = System.getProperty("user.dir", ".");
        // Only the part before the last '/' is treated as a directory and formatted with the
        // configuration. For example, "results/sample_(\w+)\.csv" searches "results", while a
        // value with no slash searches the working directory.
        int lastSep = filename.lastIndexOf('/');
        if (lastSep >= 0)
        {
            dir = configuration.formatString(filename.substring(0, lastSep));
            filename = filename.substring(lastSep + 1);
        }
        
        // The search path is the directory followed by the compiled pattern's own text, not the
        // trimmed filename.
        String newPath = dir + '/' + inputPattern.pattern();
        
        FileFinder fileFinder = new FileFinder();
        List<File> files = fileFinder.findFiles(newPath, FilenamePattern.REGEX, TaskVariableSet.INPUT);
        // Ordered inputs are sorted with NumericalFileComparator; otherwise the order returned by
        // FileFinder is kept.
        if (loopInput.isOrdered())
        {
            Collections.sort(files, NumericalFileComparator.INSTANCE);
        }
        File[] fileArray = new File[files.size()];
        files.toArray(fileArray);
        // The full file list is published as the loop input before any monitor set is created.
        taskMonitor.setInput(loopInputName, fileArray);
        
        List<MonitorSet> monitorSets = new ArrayList<MonitorSet>(files.size());
        
        // Make monitors and run until completion.
        if (files.isEmpty()) logger.warn("Task " + task + ": no files found for pattern " + newPath);
        for (File f : files)
        {
            Matcher m = inputPattern.matcher(f.getName());
            // Each found file is matched again by its name alone; one mismatch aborts the whole
            // loop before any subtask runs.
            if (!m.matches())
            {
                throw new RegexMatchingException(task,
                                                 "File name " + f.getName() +
                                                 " does not match the selection pattern " + inputPattern.pattern(),
                                                 inputPattern.pattern());
            }

            for (ForEachVariableSpec spec : foreachTask.getVariableSpecifications())
            {
                // Specifications without a group set no variable from the match.
                if (spec.getGroup() != null)
                {
                    try
                    {
                        String value = m.group(spec.getGroup());
                        configuration.setVariable(spec.getName(), value);
                    }
                    catch (IndexOutOfBoundsException e)
                    {
                        // Asking for a group beyond the pattern's count, such as group 2 of a
                        // one-group pattern, is reported as a regex error instead of an index
                        // error.
                        throw new RegexMatchingException(task,
                                                         "Regular expression " + inputPattern.pattern() +
                                                         " has " + m.groupCount() + " groups, yet the ForEach task " +
                                                         task.getName() + " asks for group " + spec.getGroup(),
                                                         inputPattern.pattern());
                    }
                }
            }
            // Must come before createMonitorSet, which copies this task's configuration as it
            // stands; the next file overwrites these variables.
            setExtraLoopVariables(configuration);
            monitorSets.add(createMonitorSet());
        }
        
        // With no files the list is empty, so only the earlier warning shows that nothing ran.
        runSubtaskMonitorSets("ForEach task " + task.getName() + " failed", monitorSets);
        taskMonitor.setAnyWorkDone(haveAnySubtasksDoneWork(monitorSets));
    }
}
