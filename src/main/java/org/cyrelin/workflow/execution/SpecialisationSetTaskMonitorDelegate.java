/*
 * Checks a task's outputs when the pipeline configuration has a current specialisation set,
 * scaling each expected file count by the number of active specialisations. Finding input files,
 * handling working names and checking inputs all come unchanged from StandardTaskMonitorDelegate.
 * Only the two output checks are overridden. Both share the count from
 * getNumberOfActiveSpecialisations, so a configuration without a current set makes either check
 * throw. outputsCorrect answers yes or no, while getIncorrectOutputs records which outputs failed
 * in the exception it is given.
 */
package org.cyrelin.workflow.execution;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.workflow.xml2.enumerations.IORequired;
import org.cyrelin.workflow.xml2.metadata.Specialisation;
import org.cyrelin.workflow.xml2.metadata.SpecialisationSet;
import org.cyrelin.workflow.xml2.pipeline.Output;

public class SpecialisationSetTaskMonitorDelegate extends StandardTaskMonitorDelegate
{

    public SpecialisationSetTaskMonitorDelegate(TaskMonitor monitor)
    {
        super(monitor);
    }

    /**
     * Counts the specialisations flagged active in the configuration's current set. The result can
     * be zero, and then only outputs with no files pass the count tests.
     */
    protected int getNumberOfActiveSpecialisations()
    {
        SpecialisationSet specSet = monitor.getConfiguration().getCurrentSpecialisationSet();
        if(specSet == null)
            throw new IllegalStateException("No specialisation set current in pipeline config.");

        int activeSpecialisations = 0;
        for(Specialisation s : specSet.getSpecialisations())
        {
            if(s.isActive())
                ++activeSpecialisations;
        }

        return activeSpecialisations;
    }

    /**
     * A SINGLE output must match exactly one file per active specialisation. A MULTIPLE output
     * must match that many, or expectedNumber times that many when an expected number is set. For
     * example, with 2 active specialisations and an expected number of 3, exactly 6 files must
     * match. The outputs map must hold an array for every output that is checked.
     */
    @Override
    public boolean outputsCorrect(Map<String, File[]> outputs, IORequired minimumRequired)
    {
        boolean present = true;
        int activeSpecialisations = getNumberOfActiveSpecialisations();

        for(Output output : task.getOutputs())
        {
            if(task.shouldCheckOutput(output.getName()) && output.isRequired(minimumRequired))
            {
                File[] outFiles = outputs.get(output.getName());

                switch(output.getDescriptor().getPlurality())
                {
                case SINGLE:
                    // The count is the only test for SINGLE outputs here; no existence check
                    // follows in this branch.
                    present = present && outFiles.length == activeSpecialisations;
                    break;
                case MULTIPLE:
                    if(StringUtils.isEmpty(output.getExpectedNumber()))
                        present = present && outFiles.length == activeSpecialisations;
                    else
                    {
                        // The expected number may contain configuration placeholders, so it is
                        // expanded before it is parsed as an integer.
                        String expectedString = monitor.getConfiguration().formatString(output.getExpectedNumber());
                        int expectedNumber = 0;
                        try
                        {
                            expectedNumber = Integer.parseInt(expectedString);
                        }
                        catch(NumberFormatException e)
                        {
                            // Rethrown with the output and task names so a bad pipeline definition
                            // can be found. This escapes the method rather than counting as a
                            // failed check.
                            throw new NumberFormatException("Expected number for output " + output.getName() +
                                                            " on task " + task.getName() + " cannot be parsed to an integer: " +
                                                            expectedString);
                        }

                        present = present && outFiles.length == (expectedNumber*activeSpecialisations);
                    }
                    
                    // NOFOLLOW_LINKS means a symbolic link counts as present even when its target
                    // is missing. Once present is false, the && stops any further file-system
                    // calls.
                    for(File f : outFiles)
                        present = present && Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS);

                    break;
                }
            }
        }

        return present;
    }

    /**
     * Applies the same count rules as outputsCorrect but records each failing output in the
     * exception instead of returning a flag. A SINGLE count mismatch and any MULTIPLE count
     * mismatch are recorded as incorrect, while a MULTIPLE output whose count is right but a file
     * is absent is recorded as missing.
     */
    @Override
    public void getIncorrectOutputs(Map<String, File[]> outputs, IORequired minimumRequired,
                                    IncorrectOutputsException exception)
    {
        int activeSpecialisations = getNumberOfActiveSpecialisations();

        for(Output output : task.getOutputs())
        {
            if(task.shouldCheckOutput(output.getName()) && output.isRequired(minimumRequired))
            {
                File[] outFiles = outputs.get(output.getName());
                // The assert only runs when assertions are enabled; without them a missing entry
                // would fail when length is read.
                assert outFiles != null : "Missing File array for output " + output.getName();

                // Set when a count mismatch has already been recorded, so that output is not also
                // scanned and reported as missing.
                boolean recorded = false;
                switch(output.getDescriptor().getPlurality())
                {
                case SINGLE:
                    if(outFiles.length != activeSpecialisations)
                        exception.addIncorrectOutput(output);
                    break;
                case MULTIPLE:
                    if(StringUtils.isEmpty(output.getExpectedNumber()))
                    {
                        if(outFiles.length != activeSpecialisations)
                        {
                            exception.addIncorrectOutput(output);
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

                        if(outFiles.length != expectedNumber*activeSpecialisations)
                        {
                            exception.addIncorrectOutput(output);
                            recorded = true;
                        }
                    }

                    if(!recorded)
                    {
                        for(File f : outFiles)
                        {
                            if(!Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS))
                            {
                                exception.addMissingOutput(output);
                                // One missing entry per output is enough, so the scan stops at the
                                // first absent file.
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
