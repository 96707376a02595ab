package org.cyrelin.workflow.xml2.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.cyrelin.workflow.PipelineConfig;

/**
 * Runs its child tasks once for each file that its one loop input matches.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "foreach")
public class ForEach extends LoopingTask
{
    @XmlElement(name = "variable")
    protected List<ForEachVariableSpec> variableSpecifications;

    public List<ForEachVariableSpec> getVariableSpecifications()
    {
        if (variableSpecifications == null)
        {
            variableSpecifications = new ArrayList<>();
        }
        return variableSpecifications;
    }

    /**
     * @return the loop input, or null when there is none.
     */
    public Input findLoopInput()
    {
        // Only the first input is the loop input, and any later inputs are checked as usual.
        return getInputs().isEmpty() ? null : getInputs().get(0);
    }

    /**
     * @return the file name part of the loop input's first definition,
     * formatted with the configuration, as a regular expression.
     */
    public Pattern createPattern(PipelineConfig config)
    {
        // Needs a loop input with at least one file definition, or this throws.
        String value = findLoopInput().getAcquiredDefinitions().get(0).getValue();
        // The directory part is cut before formatting, so "${dir}/(.*)\.txt" gives "(.*)\.txt". A
        // value with no '/' is kept whole, because lastIndexOf returns -1 and the cut starts at 0.
        return Pattern.compile(config.formatString(value.substring(value.lastIndexOf('/') + 1)));
    }

    /**
     * The loop input is found by the task itself, so it is not checked.
     */
    @Override
    public boolean shouldCheckInput(String name)
    {
        // Also needs a loop input. With none, findLoopInput returns null and this throws.
        return !name.equals(findLoopInput().getName());
    }
}
