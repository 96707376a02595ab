/*
 * Holds one pipeline run's variables and settings, and expands ${name} and ${@name} references in
 * text from them. The runner fills it from the command line. The loader expands the pipeline file
 * path through formatString and stores the file's specialisation set here. clone gives a copy with
 * its own variable map.
 */
package org.cyrelin.workflow;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.cyrelin.workflow.assembly.TaskLoader;
import org.cyrelin.workflow.xml2.metadata.SpecialisationSet;

/**
 * The variables and settings of one pipeline run.
 */
public class PipelineConfig implements Cloneable
{
    /**
     * Values are kept as objects and written out with toString; a name mapped to null counts as
     * missing, so its reference is left as written.
     */
    private Map<String, Object> variables = new HashMap<>();

    private String pipelineFile;

    private File temporaryDirectory = new File(System.getProperty("java.io.tmpdir"));

    private SpecialisationSet currentSpecialisationSet;

    /**
     * Replaces each ${name} with the variable's value and each ${@name} with the
     * environment variable or system property of that name. A reference with no
     * value is left as written.
     */
    public String formatString(String text)
    {
        if (text == null)
        {
            return null;
        }
        StringBuffer result = new StringBuffer(text.length());
        Matcher matcher = TaskLoader.VARIABLE_PATTERN.matcher(text);
        while (matcher.find())
        {
            String name = matcher.group(2);
            Object value;
            // Group 1 holds "@" only for ${@name}; for ${name} it is empty and the name is looked
            // up among the variables.
            if ("@".equals(matcher.group(1)))
            {
                // An environment variable wins over a system property of the same name.
                value = System.getenv(name);
                if (value == null)
                {
                    value = System.getProperty(name);
                }
            }
            else
            {
                value = variables.get(name);
            }
            // Example: with dir=/data, "${dir}/in ${x}" becomes "/data/in ${x}". Replacements are
            // not scanned again, so a value that itself holds ${...} stays literal.
            String replacement = value == null ? matcher.group() : value.toString();
            // Quoting keeps a $ or \ in the value from being read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public void setVariable(String name, Object value)
    {
        variables.put(name, value);
    }

    public void removeVariable(String name)
    {
        variables.remove(name);
    }

    public String getPipelineFile()
    {
        return pipelineFile;
    }

    public void setPipelineFile(String pipelineFile)
    {
        this.pipelineFile = pipelineFile;
    }

    public File getTemporaryDirectory()
    {
        return temporaryDirectory;
    }

    public SpecialisationSet getCurrentSpecialisationSet()
    {
        return currentSpecialisationSet;
    }

    public void setCurrentSpecialisationSet(SpecialisationSet currentSpecialisationSet)
    {
        this.currentSpecialisationSet = currentSpecialisationSet;
    }

    /**
     * @return a copy whose variables can change without touching this one.
     */
    @Override
    public PipelineConfig clone()
    {
        try
        {
            PipelineConfig copy = (PipelineConfig) super.clone();
            // super.clone copies only the map reference, so a new map makes the copy's variables
            // independent; the stored values and the other fields stay shared.
            copy.variables = new HashMap<>(variables);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }
}
